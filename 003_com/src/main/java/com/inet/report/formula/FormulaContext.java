package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.ReportOptions;
import com.inet.report.SpecialField;
import com.inet.report.SummaryInfo;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The context of the current formula evaluation. This allows the formula engine to access the rest of the engine and
 * the data.
 */
public interface FormulaContext extends LocaleProvider {

    /**
     * Print date and time come back as text, and reading either of them may fail with a
     * ReportException.
     */
    String getReportTitle();

    int getRecordNumber();

    int getGroupNumber();

    String getPrintDate() throws ReportException;

    String getPrintTime() throws ReportException;

    boolean isPrinting();

    Date getReportDate();

    int getPageNumber();

    ReportOptions getReportOptions();

    SummaryInfo getSummaryInfo() throws ReportException;

    /**
     * getFieldValue, createField and getFieldByName all take the same forExport flag first, so one
     * caller can pass a single consistent value through.
     */
    Object getFieldValue(boolean forExport, Field field) throws ReportException;

    Field createField(boolean forExport, int primitiveType, String fullDatabasename, String tableName, String databaseName, int nullBehavior) throws ReportException;

    Field getFieldByName(boolean forExport, String fieldName, boolean allowLinks) throws ReportException;

    /**
     * Special fields are looked up by an int value type, and getSpecialFieldName takes the same
     * code.
     */
    SpecialField getSpecialField(int valueType) throws ReportException;

    URL getReportFile() throws ReportException;

    String getSpecialFieldName(int valueType) throws ReportException;

    boolean isAfterLast();

    ResourceBundle getResourceBundle();

    /**
     * @return the locale for the report
     */
    String getReportLocale();

    String getReportPath();

    void setReportPath(String reportPath);

    boolean isSummaryRunning();

    /**
     * Gets section numbers of sections with Suppress_if_duplicate flag active.
     *
     * @return sections numbers of sections with Suppress_if_duplicate flag active.
     */
    Set<Integer> getSuppressedSections();
}
