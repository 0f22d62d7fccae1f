package com.inet.report;

/**
 * A data source of reports. It contains the data of the report and is the base for all further calculations.
 */
public interface ReportDataSource {
	/**
	 * Gets a value of a field.
	 * 
	 * @param rowData
	 *            if true the field of the current row is used, otherwise the field of an group header is used.
	 * @param field
	 *            The field which holds the value.
	 * @return the value object
	 * @throws ReportException
	 *             an error occurred while reading the table data for the given field.
	 */
	Object getFieldValue(boolean rowData, Field field) throws ReportException;

	/**
	 * Returns the number of detail areas.
	 * 
	 * @return the number of detail areas.
	 */
	int getDetailCount();

    /**
     * Returns the number of processed data rows.
     * 
     * @return The number total number of rows.
     */
	int getRowCount();

    /**
     * Returns the rowsource from this data source.
     *
     * @return rowsource
     */
    public com.inet.report.rowsource.RowSource getRowSource();

    /**
     * @return the count of all groups.
     */
    int getGroupCount();

    /**
     * Gets the group with the given index.
     * @param groupIndex
     *            the number of the group
     * @return the Group
     */
    Group getGroup(int groupIndex);

    /**
	 * Gets the number of pages
	 * 
	 * @return int
	 */
	int getPageCount();

    /**
     * Returns whether there are more rows left.
     */
    boolean hasMoreRows();

	/**
	 * The DataSource supports on demand
	 * 
	 * @return return true if the DataSource supports on demand; otherwise false.
	 */
	boolean isOnDemand();
}
