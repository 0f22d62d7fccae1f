package com.inet.report;

import com.inet.report.rowsource.RowSource;

/**
 *
 * Access to the data rows and groups.
 *
 */
public interface GroupedRowAccess
{

    /**
     * Get the field value
     *
     * @param throwException throw exceptions
     * @param field field to be used
     * @return the value
     * @throws ReportException if an error occurred
     */
    Object getFieldValue( boolean throwException, Field field ) throws ReportException;

    /**
     * Get current row index
     *
     * @return current row index starts with 1
     */
    int getCurrentRowIndex();

    /**
     * Get number of rows
     *
     * @return number of rows
     */
    int getRowCount();

    /**
     * Return the current row source
     *
     * @return the current row source
     */
    RowSource getRowSource();

    /**
     * Get the group count
     * @return group count
     */
    int getGroupCount();

    /**
     * Get a specific group
     * @param index group index starting index with 0
     * @return the group at the specific index
     */
    Group getGroup( int index );

    /**
     * @return row increment
     */
    int getRowIncrement();

    /**
     * Return true if paging is active.
     *
     * @return true if paging is active
     */
    boolean isPaging();

    /**
     * Return true if the current summaries support "report total" group summaries and similar.
     *
     * @return true if summaries can be paged
     */
    boolean isSummaryPageable();

}
