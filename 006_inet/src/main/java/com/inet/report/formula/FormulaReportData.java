package com.inet.report.formula;

import com.inet.report.DataProvider;
import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.SummaryInfo;

import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This data descriptor is used during the evaluation of a formula.
 */
public interface FormulaReportData extends FormulaContext {

    /**
     * Get the report title.
     *
     * @return the report title
     */
    String getReportTitle();

    /**
     * Get the current page number.
     *
     * @return the current page number
     */
    int getPageNumber();

    /**
     * Get the report progress.
     *
     * @return the current report progress
     */
    double getProgressRatio();

    /**
     * Get the current record number.
     *
     * @return the current record number
     */
    int getRecordCount();

    /**
     * Get the current group name that the report is currently processing.
     *
     * @return the name of the current group
     * @throws ReportException
     *             if an error occurs
     */
    String getGroupName() throws ReportException;

    /**
     * Get the value of the current group.
     *
     * @return the value of the current group
     * @throws ReportException
     *             if an error occurs
     */
    String getGroupValue() throws ReportException;

    /**
     * Get true for the first record of the current grouping.
     *
     * @return true if this is executed in the first record of a grouping
     */
    boolean isFirstInGroup();

    /**
     * Get the print date from the report document.
     *
     * @return The print date of the document.
     */
    Date getPrintDate();

    /**
     * Gets the total page count.
     *
     * @return the total page count
     */
    int getTotalPages();

    /**
     * Get the data provider.
     *
     * @return the data provider
     */
    DataProvider getReportOptions();

    /**
     * Get a SummaryInfo object that for accessing summary fields.
     *
     * @return the SummaryInfo object
     * @throws ReportException
     *             if the summary info cannot be accessed at this moment
     */
    SummaryInfo getSummaryInfo() throws ReportException;

    /**
     * Get the value of a field for a record.
     *
     * @param grouped
     *            <code>true</code> if a group field can be return for the last record of the group
     * @param field
     *            the field to ask
     * @return the object with the value
     * @throws ReportException
     *             if the field can not be found on the data provider
     */
    Object getFieldValue( boolean grouped, Field field ) throws ReportException;

    /**
     * Create a field in the data provider.
     *
     * @param grouped
     *            true if group fields should be search
     * @param fieldType
     *            the type of the field
     * @param tableName
     *            the name of the table
     * @param name
     *            the name of the field
     * @param displayName
     *            the display name of the field
     * @param length
     *            the length of the field
     * @param scale
     *            the scale of the field
     * @return the field
     * @throws ReportException
     *             if an error occurs
     */
    Field createField( boolean grouped, int fieldType, String tableName, String name, String displayName, int length,
            int scale ) throws ReportException;

    /**
     * Find a field in the data provider.
     *
     * @param grouped
     *            true if group fields should be search
     * @param name
     *            the name of the field
     * @param bProjectionOnly
     *            true, if it is not allowed to call getValue of the field
     * @return The field.
     * @throws ReportException
     *             if an error occurs
     */
    Field findField( boolean grouped, String name, boolean bProjectionOnly ) throws ReportException;

    /**
     * Get a special field from the data provider.
     *
     * @param index
     *            on of {@link SpecialField}
     * @return the object with the value
     * @throws ReportException
     *             if the field can not be found on the data provider
     */
    SpecialField getSpecialField( int index ) throws ReportException;

    /**
     * Get the URL of the report file from the report document.
     *
     * @return URL to referenced report documents to it.
     * @throws ReportException
     *             if an error occurs
     */
    URL getReportFile() throws ReportException;

    /**
     * Get the text of a special field for a record.
     *
     * @param index
     *            the index of the field to ask
     * @return the formated text
     * @throws ReportException
     *             if the field can not be found on the data provider
     */
    String getSpecialFieldText( int index ) throws ReportException;

    /**
     * Check if we have hit the end of data.
     *
     * @return <code>true</code> if after the last record, <code>false</code> otherwise
     */
    boolean isAfterLast();

    /**
     * Get the resource bundle for GetResourceString Method.
     *
     * @param loc
     *            the locale
     * @return The ResourceBundle for the given Locale
     */
    ResourceBundle getResourceBundle( Locale loc );

    /**
     * Get the filename of the report file from the report document.
     *
     * @return filename of the report
     */
    String getReportFileName();

    /**
     * Get the path to the report file.
     *
     * @return the path of the report
     */
    String getReportPath();

    /**
     * Set the Name of the FormulaField
     *
     * @param formulaName
     *            the name
     */
    void setFormulaName( String formulaName );

    /**
     * @return <code>true</code> if section is suppressed.
     */
    boolean isSuppressed();

    /**
     * @return ids of file's sections.
     */
    public Set<Integer> getSectionIds();
}
