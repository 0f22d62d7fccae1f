package com.inet.report;

/**
 * Gives the formulas and renderers access to the rows of a report or a subreport while it is rendered: the row source
 * with its current row, the groups, and how formula values are cached.
 */
public interface IDataProvider extends RowSourceBase {

    /**
     * Returns the number of the group whose section is rendered now.
     * @return the group number, 0 for none
     */
    int getCurrentGroupNumber();

    /**
     * Returns whether formula values may be taken from the cache of the last evaluated row.
     * @return true if the cache of last values is used
     */
    boolean isUseLastValueCache();

    /**
     * Returns whether formulas are evaluated again while the rows are read.
     * @return true if formulas are evaluated for each row read
     */
    boolean isEvaluateNewWhileReading();

    /**
     * Returns the value of a field in the current row as it is shown; for a group name field of a date group the
     * unformatted group value.
     * @param field the field
     * @return the value
     * @throws ReportException if a formula field contains an error
     */
    Object getFieldText( Field field ) throws ReportException;
}
