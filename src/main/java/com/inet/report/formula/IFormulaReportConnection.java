package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.IDataProvider;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.SummaryInfo;

import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Extends the IFormulaBaseAccess interface by methods related to the report context.
 */
public interface IFormulaReportConnection extends IFormulaBaseAccess {
    /**
     * Returns the "page N of M" text.
     *
     * @return the page N of M text
     */
    public String getPageNofM();

    /**
     * Get the number of the current page.
     *
     * @return the current page number
     */
    public int getCurrentPageNumber();

    /**
     * Gets current section position.<br>
     * <ul>
     * <li>If currently rendered in first section the value will be 0.</li>
     * <li>If detail section is rendered it will evaluate to the current record index (the
     * first record will result with value 1).</li>
     * <li>If currently the second section is rendered the result will be the height of the
     * first section divided through the height of the detail section.</li>
     * <li>If currently the third section of 3 sections in total is rendered the result
     * will be the height of the first two sections divided through the height of the
     * detail section.</li>
     * </ul>
     *
     * @return current output position relative to the detail section.
     */
    public double getSectionPosition();

    /**
     * Returns the page offset.
     *
     * @return the page offset
     */
    public int getPageOffset();

    /**
     * Returns the currently valid record selection formula.<br>
     * <br>
     * Please note that the resulting formula is not converted to a database specific SQL
     * expression. You have to call toSQL() on the resulting formula instead if you really
     * want to pass an SQL string.
     *
     * @return the record selection formula.
     * @throws ReportException when the record selection cannot be retrieved
     * @see IFormulaEngine#toSql(SqlSyntax, boolean, boolean, FieldFilter)
     */
    public String getRecordSelection() throws ReportException;

    /**
     * Returns the currently valid group selection formula.
     *
     * @return the group selection formula.
     * @throws ReportException when the group selection cannot be retrieved
     */
    public String getGroupSelection() throws ReportException;

    /**
     * @return true if currently inside a repeated group header
     */
    public boolean isInRepeatedGroupHeader();

    /**
     * Returns the current date.
     *
     * @return the current date
     */
    public Date getCurrentDate();

    /**
     * Returns the drill down group level.
     *
     * @return the drill down group level
     */
    public int getDrillDownGroupLevel();

    /**
     * Returns the data provider.
     *
     * @return the data provider
     */
    public IDataProvider getDataProvider();

    /**
     * Returns the summary info of the report.
     *
     * @return the summary info
     * @throws ReportException if the summary info cannot be retrieved
     */
    public SummaryInfo getSummaryInfo() throws ReportException;

    /**
     * Gets the value of a field represented by a Field instance.<br>
     *
     * @param eval adapter for evaluation of runtime fields
     * @param fd the field
     * @return the field's value or null if the value does not exist. The object type is
     *         one of the allowed report value types.
     * @throws ReportException is thrown if the value cannot be retrieved.
     */
    public Object getFieldValueByField( boolean eval, Field fd ) throws ReportException;

    /**
     * Gets a summary field by its description.
     *
     * @param eval adapter for evaluation of runtime fields
     * @param operation the summary operation
     * @param fieldName the name of the summarized field
     * @param groupName the name of the group field
     * @param parameter the summary parameter
     * @param groupNumber the group number
     * @param level the level
     * @return the field
     * @throws ReportException if the field cannot be accessed.
     */
    public Field getFieldBySummary( boolean eval, int operation, String fieldName, String groupName, String parameter,
                                    int groupNumber, int level ) throws ReportException;

    /**
     * Gets a field by its reference name.
     *
     * @param eval adapter for evaluation of runtime fields
     * @param refName the reference name
     * @param runtime true if it is a runtime request
     * @return the field
     * @throws ReportException if the field cannot be accessed.
     */
    public Field getFieldByRefName( boolean eval, String refName, boolean runtime ) throws ReportException;

    /**
     * Gets a special field by its type.
     *
     * @param id the type of the special field
     * @return the special field
     * @throws ReportException if the field cannot be accessed.
     */
    public SpecialField getSpecialField( int id ) throws ReportException;

    /**
     * Return url of the current report.
     *
     * @return the url of the report.
     * @throws ReportException if the url cannot be retrieved.
     */
    public URL getReportFile() throws ReportException;

    /**
     * Get the user name for an data source.
     *
     * @param dataSource the number of the data source.
     * @return the user names of the data source.
     * @throws ReportException If the data source is unknown.
     */
    public String getUserNameForDataSource( int dataSource ) throws ReportException;

    /**
     * @return true if after the last record
     */
    public boolean isAfterLast();

    /**
     * Gets the resource bundle for the current language.
     *
     * @param clientLocale Locale
     * @return the resource bundle of the current language
     */
    public ResourceBundle getLanguageResourceBundle( Locale clientLocale );

    /**
     * Returns the location where the report is processed.
     *
     * @return the server location
     */
    public String getServerLocation();

    /***
     * @return the file format of the report
     */
    public String getFileFormat();

    /**
     * Requests a stop of the report generation by a reason.
     *
     * @param detail the reason.
     */
    public void stopEngine( String detail );

    /**
     * true if the engine is not yet fully initialized.
     *
     * @return if the engine is not fully initialized.
     */
    public boolean isNotInitialized();

    /**
     * Gets the set of referencing types.
     *
     * @return the referencing types
     */
    public Set<Integer> getReferencingTypes();

}
