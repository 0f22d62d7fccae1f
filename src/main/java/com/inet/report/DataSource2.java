/*
 * Interface that gives package code read access to field values, the current row position and
 * count, the row source, groups and first or last record state.
 */
package com.inet.report;

import com.inet.report.rowsource.RowSource;

/**
 * Package level helper wrapper for data source model
 */
public interface DataSource2 {

    Object getFieldValue( boolean computed, Field field ) throws ReportException;

    int getCurrentRowIndex();

    int getRowCount();

    RowSource getRowSource();

    int getGroupCount();

    Group getGroup( int index );

    int getGroupIndex();

    boolean isFirstRecord();

    boolean isLastRecord();
}
