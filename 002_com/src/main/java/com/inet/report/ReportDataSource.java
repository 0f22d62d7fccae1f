package com.inet.report;

import com.inet.report.rowsource.RowSource;

/**
 * Interface Representing a Datastream with rows and fields and groups.
 */
public interface ReportDataSource {

    /**
     * Reads the data of a field.
     *
     * @param currentRow whether the value of the current row is requested
     * @param df         contains the field metadata for the requested value
     * @return Object the value of the field reads from the datastream
     * @throws ReportException if an error occurred while reading or converting the data
     */
    Object getFieldValue( boolean currentRow, Field df ) throws ReportException;

    /**
     * number of Datafields in the row
     */
    int getDataFieldCount();

    /**
     * get number of rows
     */
    int getRowCount();

    /**
     * get the row source
     */
    RowSource getRowSource();

    /**
     * get the number of Groups that are loaded 
     */
    int getGroupCount();

    /**
     * get the group with the given index
     */
    Group getGroup( int index );

    /**
     * Returns the index of the current row.
     */
    int getCurrentRowIndex();

    /**
     * Indicates, that the last row has been reached.
     *
     * @return true if the last row is reached
     */
    boolean isEndOfData();

    /**
     * Returns true if before start.
     *
     * @return true if before start
     */
    boolean isBeforeFirst();
}
