package com.inet.report.database.fetch;

import com.inet.annotations.PublicApi;
import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.database.TableData;
import com.inet.report.list.FieldList;

import java.util.List;

/**
 * Collector for joined and unjoined data.
 */
@PublicApi
public interface DataCollector {

    /**
     * Add unjoined data to the collector.
     * 
     * @param tableSource the source
     * @param tableData  the data to add
     * @throws ReportException if data collection failed
     */
    void addUnjoinedData( TableSource tableSource, TableData tableData ) throws ReportException;

    /**
     * Add joined data to the collector. Tables must be connected in join definitions.
     * 
     * @param tableSources the tables
     * @param data       the data with join fields optional
     * @param selectedColumns the fields
     * @param filterRequired true if the report server should preform a filter
     * @param sortRequired true if the report server should sort the data
     * @param distinctRequired true if the report server should remove duplicates
     * @param requiredFields an optional list to define the output columns
     * @throws ReportException
     */
    void addJoinedData( List<TableSource> tableSources, TableData data, List<Field> selectedColumns, boolean filterRequired, boolean sortRequired,
            boolean distinctRequired, FieldList requiredFields ) throws ReportException;

}
