package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.SummaryInfo;
import com.inet.report.GroupedRowAccess;

import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The context related to reports.
 *
 */
public interface FormulaReportContext extends FormulaContext2 {

    /**
     * Get the name of the underlaying report in a textual form.
     *
     * @return the report name, never null.
     */
    public String getReportName();

    /**
     * Get the name of the current data source
     *
     * @return the data source name or <code>null</code> if no data source is set
     * @throws ReportException if anything goes wrong in the data source
     */
    public String getDataSourceName() throws ReportException;

    /**
     * Get the number of the current group.<br>
     * If this is a records context this is the last opened group during row iteration.<br>
     * If this is a group context this is the last opened group at least the given groups level.<br>
     *
     * @return (-level + number of the group (root level is 0, the first group is 1)),
     *         0 if this is not a group but a details formula.
     */
    public int getGroupNumber();

    /**
     * Get the name of the current group.<br>
     *
     * @return or null if this is not a group but details formula.
     * @throws ReportException when unable to access group info
     */
    public String getGroupName() throws ReportException;

    /**
     * Get the number of the last data record realized, starting at 1.
     *
     * @return the current record number
     */
    public int getRecordNumber();

    /**
     * Get a ratio of the progress of the current processing run.
     *
     * @return the ratio of the current records number and the max records in the table
     */
    public double getRatio();

    /**
     * Check whether the current record is the first record.
     *
     * @return true for the first record
     */
    public boolean isFirstRecord();

    /**
     * Check whether the record iteration is past the last record.
     *
     * @return true after the last record
     */
    public boolean isAfterLast();

    /**
     * Get the current date of the server where the report did run
     *
     * @return the current date
     */
    public Date getReportDate();

    /**
     * Get the number of pages the rendered report has now.<br>
     * If this context is part of a formula field this is the the last page counter value of last record, but to the first row of the group in that last record.<br>
     * If this context is part of a formula group name or group conditation field this is the last page counter value of last record, but to the first row of the next group in that last record.<br>
     * If this context is part of a report summary this is the last page counter value to the last record.
     *
     * @return the page count
     */
    public int getPageCount();

    /**
     * Get a record information for the current record.<br>
     * If this context is part of a formula field this is the current row at the time the field is calculated.<br>
     * If this context is part of a formula group name or group conditation field this is the current row at the time the condition text is calculated,
     * may not be the same as the records of the group.<br>
     * If this context is part of a report summary this is the summary information.
     *
     * @return a record context
     */
    public GroupedRowAccess getReportInfo();

    /**
     * Get a summarize information of this context. The column part of the infomation depends of
     * the object we evaluating.<br>
     * If this context is part of a formula field this is the summerize information for that field only, not calculated depending of locations in a subreport, group or detailsection.<br>
     * If this context is part of a formula group name or group conditation field this is the current row at the time the condition text is calculated,<br>
     * If this context is part of a report summary this is the global summary information.
     * may not be the same as the records of the group.<br>
     *
     * @return the summary information
     * @throws ReportException when the infos can not be returned
     */
    public SummaryInfo getSummaryInfo() throws ReportException;

    /**
     * Get the current value of the specified field.
     *
     * @param database true for database fields else false
     * @param field field
     * @return the current value
     * @throws ReportException when the value can not be returned
     */
    public Object getFieldValue( boolean database, Field field ) throws ReportException;

    /**
     * Create a field
     *
     * @param database true if it is a database field else false
     * @param valueType the DataContainer value type
     * @param name the name of the field
     * @param desciption the description
     * @param formulaBody the formula text
     * @return the new field
     * @throws ReportException if index or next not available
     */
    public Field createField( boolean database, int valueType, String name, String desciption, String formulaBody, int topLevel, int scripttype )
            throws ReportException;

    /**
     * Loads a field
     *
     * @param database true if database field else false
     * @param inputId the input unique field id
     * @param fail true if exception shall be thrown on fail else false
     * @return the return field else null if not exists and no exception shall thrown on fail
     * @throws ReportException if field not found
     */
    public Field createFieldByName( boolean database, String inputId, boolean fail ) throws ReportException;

    /**
     * Ask for a special field.
     *
     * @param specialFlag the kind of the special field
     * @return the special field
     * @throws ReportException if special field not found
     */
    public SpecialField getSpecialField( int specialFlag ) throws ReportException;

    /**
     * Get input url of the report file
     *
     * @return The URL to the report file.
     * @throws ReportException if report URL was not found
     */
    public URL getReportFile() throws ReportException;

    /**
     * Retrieves the parameter name for the specified number.
     *
     * @param paramNumber paramNumber
     * @return parameter name
     * @throws ReportException if no parameter could be found.
     */
    public String getParameterName( int paramNumber ) throws ReportException;

    /**
     * Get the resource bundle for a specified locale
     *
     * @param locale the locale, may be null
     * @return the resource bundle or null
     */
    public ResourceBundle getResourceBundle( Locale locale );

    /**
     * Get the timezone id
     *
     * @return timezone id
     */
    public String getTimeZoneId();

    /**
     * Get the locale name
     *
     * @return locale
     */
    public String getLocaleName();

    /**
     * Set the name of the data source
     *
     * @param dataSourceName data source name
     */
    public void setDataSourceName( String dataSourceName );

    /**
     * Returns whether the print preview renderer is active. This can be used to have a slower more accurate calculation when preview.
     *
     * @return if print preview
     */
    public boolean isPrintPreview();

    /**
     * Get the currently visible section ids. This is only really available during print preview.
     *
     * @return set of section ids
     */
    public Set<Integer> getVisibleSectionIds();

}
