package com.inet.report.formula;

import com.inet.report.DataSource2;
import com.inet.report.EngineUtils;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.SpecialField;
import com.inet.report.SummaryInfo;
import com.inet.report.formula.parser.FunctionFactory;

import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This evaluator is the adapter between the formula parser and the evaluator
 * interface of the formulas. This class extends the <code>FormulaEngine</code> class
 * and delegates the report specific queries to the report state it was created with.
 */
public class FormulaEvaluator extends FormulaEngine {

    /**
     * All report-specific answers are delegated to this state. Only getDatasourceCount guards
     * against it being null.
     */
    private ReportRenderer reportState;
    /**
     * Null until setFormulaData finds reference holders or setReferenceTypes is called.
     */
    private Set<Integer> referenceTypes;

    /**
     * Creates a formula evaluator for a specific field. Additionally, the
     * report state must be given.
     *
     * @param formulaHost the formula host
     * @param engine the current report state
     * @param calendar the date time evaluator used to evaluate functions
     * @param functionFactory a function factory
     * @param locContext a current location context
     * @param field the field associated with this formula (may be null)
     */
    public FormulaEvaluator( FormulaHost formulaHost, ReportRenderer engine, FormulaCalendar calendar, FunctionFactory functionFactory, Object locContext, Field field ) {
        super( formulaHost, calendar, functionFactory, locContext, field );
        reportState = engine;
    }

    /**
     * Return the user specific locale that was used to start the report.
     *
     * @return the <code>Locale</code> object for the client
     */
    public Locale getUserLocale() {
        return reportState.userLocale;
    }

    /**
     * Returns the locale of the database this report is connected to.
     *
     * @return the <code>Locale</code> object for the server
     */
    public Locale getDatabaseLocale() {
        return reportState.databaseLocale;
    }

    /**
     * Returns the date the report is executed. If the report state has no
     * date, the current date is returned.
     *
     * @return the report date
     */
    public Date getReportDate() {
        // Without a report date, each call creates a new current date, so two calls can return
        // different times.
        return reportState.getReportDate() != null ? reportState.getReportDate() : new Date();
    }

    /**
     * Returns the current record number.
     *
     * @return the current record number
     */
    public int getRecordNumber() {
        return reportState.recordNumber;
    }

    /**
     * Returns the options of the underlying data source.
     *
     * @return the <code>DataSource2</code>
     */
    public DataSource2 getReportOptions() {
        return reportState.getReportOptions();
    }

    /**
     * Get the formula evaluating the current print time. If no formula is set
     * for the print time null is returned.
     *
     * @return a formula evaluating the print time or null
     */
    public String getPrintTime() {
        FormulaField printTime = reportState.getPrintTimeFormula();
        return printTime != null ? printTime.getFormula() : null;
    }

    /**
     * Returns the report title.
     *
     * @return the report title
     */
    public String getReportTitle() {
        return reportState.getReportTitle();
    }

    /**
     * Returns the number of the current group.
     *
     * @return the current group number
     */
    public int getGroupNumber() {
        return reportState.groupNumber;
    }

    /**
     * Get the formula evaluating the current print date. If no formula is set
     * for the print date null is returned.
     *
     * @return a formula evaluating the print date or null
     */
    public String getPrintDate() {
        FormulaField printDate = reportState.getPrintDateFormula();
        return printDate != null ? printDate.getFormula() : null;
    }

    /**
     * Return the formula locale used for formatting formulas.
     *
     * @return the formula Locale
     */
    public Locale getFormulaLocale() {
        return reportState.formulaLocale;
    }

    /**
     * Returns the special field of type 9 from the report fields. The given
     * type is not used.
     *
     * @param specialType the requested special type
     * @return the special field or null if not available
     */
    public SpecialField getSpecialField( int specialType ) {
        return reportState.getFields().getSpecialField( 9 );
    }

    /**
     * Returns the summary info of the report.
     *
     * @return the summary info
     */
    public SummaryInfo getSummaryInfo() {
        return reportState.getSummaryInfo();
    }

    /**
     * Returns <code>true</code> if the group of the report is repeating.
     *
     * @return <code>true</code> if in print or repeating mode
     */
    public boolean isPrinting() {
        return reportState.isGroupRepeating();
    }

    /**
     * Returns the current value of the given field.
     *
     * @param all determines if the cached value should be returned for a formula or
     * all values should be returned
     * @param field the field to return values for
     * @return the value of the field
     * @throws ReportException thrown if no value could be fetched
     */
    public Object getFieldValue( boolean all, Field field ) throws ReportException {
        return getReportOptions().getFieldValue( all, field );
    }

    /**
     * Returns the field with the given name.
     *
     * @param scope the scope flag for the field lookup
     * @param name the name of the field
     * @param isOptional determines if <code>null</code> should be returned if the field does not exist
     * @return the field or <code>null</code>
     * @throws ReportException thrown if the field could not be found
     */
    public Field getFieldByName( boolean scope, String name, boolean isOptional ) throws ReportException {
        return reportState.findField( scope, name, isOptional, false );
    }

    /**
     * Creates a field for the given field type and arguments.
     *
     * @param allValues <code>true</code> all field values should be returned
     * @param type the field type
     * @param location the location
     * @param name the name of the field
     * @param formula a formula expression
     * @param properties properties for a field
     * @return the new field
     * @throws ReportException thrown if the field could not be created
     */
    public Field createField( boolean allValues, int type, String location, String name, String formula, int properties ) throws ReportException {
        return reportState.createField( allValues, type, location, name, formula, properties );
    }

    /**
     * Get the current page number.
     *
     * @return the page number
     */
    public int getPageNumber() {
        return reportState.currentPage;
    }

    /**
     * Returns the file of the underlying report.
     *
     * @return the URL of the report file
     * @throws ReportException thrown if the file is not available
     */
    public URL getReportFile() throws ReportException {
        return reportState.getEngine().getReportFile();
    }

    /**
     * Get the path to the report.
     *
     * @return the report path
     */
    public final String getReportPath() {
        try {
            URL url = getReportFile();
            return url != null ? url.getPath() : null;
        } catch( ReportException exception ) {
            return null;
        }
    }

    /**
     * Returns the user name of the given data source of the report.
     *
     * @param table the index of the data source
     * @return the user name of the data source or null if the report has no data sources
     * @throws ReportException thrown if the data source is not available
     */
    public String getSpecialFieldName( int table ) throws ReportException {
        // Only an empty data source list returns null. Any other index is passed on unchecked.
        if( reportState.getEngine().getDatabaseTables().getDatasourceCount() == 0 ) {
            return null;
        }
        return reportState.getEngine().getDatabaseTables().getDatasource( table ).getUsername();
    }

    /**
     * Returns <code>true</code> if engine is after last.
     *
     * @return <code>true</code> if engine is after last
     */
    public boolean isAfterLast() {
        return reportState.isAfterLast();
    }

    /**
     * Return the resources available for the current report.
     *
     * @return the resource bundle
     */
    public ResourceBundle getResourceBundle() {
        return EngineUtils.getResourceBundle(reportState);
    }

    /**
     * Returns the base URL of the http server as set in the user properties
     * of the engine.
     *
     * @return the http server URL, or an empty string if the engine is not available
     */
    public String getReportLocale() {
        try {
            Properties properties = reportState.getEngine().getUserProperties();
            // A missing http_server property also falls back to the default URL.
            return properties == null ? "http://localhost" : properties.getProperty( "http_server", "http://localhost" );
        } catch( ReportException exception ) {
            // If the engine cannot be reached, an empty string is returned instead of the default
            // URL.
            return "";
        }
    }

    /**
     * Stops the engine with the given message.
     *
     * @param path the message passed to the engine
     */
    public void setReportPath( String path ) {
        reportState.getEngine().stop( path );
    }

    /**
     * Returns whether the summary is running for the engine.
     *
     * @return true, if the summary is running
     */
    public boolean isSummaryRunning() {
        return EngineUtils.isSummaryRunning( reportState.getEngine() );
    }

    /**
     * Returns the types of the referenced fields and groups.
     * @return Set of the reference types
     */
    public Set<Integer> getSuppressedSections() {
        // Returns the stored set itself, so callers see later changes made to it.
        return referenceTypes;
    }

    @Override
    public void setFormulaData( IFormulaData data ) {
        // The superclass runs first so that getFormulaField reflects the new data.
        super.setFormulaData( data );
        if( getFormulaField() != null ) {
            Object[] referenceHolders = getFormulaField().getReferenceHolders();
            // With null or empty holders, referenceTypes keeps its previous value.
            if( referenceHolders != null && referenceHolders.length > 0 ) {
                referenceTypes = new HashSet<Integer>();
                for( Object o : referenceHolders ) {
                    // Each field adds its type. Duplicate types collapse in the set.
                    if( o instanceof Field ) {
                        referenceTypes.add( Integer.valueOf( ( (Field)o ).getType() ) );
                    }
                    if( o instanceof Group ) {
                        // groups are stored with the group type
                        referenceTypes.add( Integer.valueOf( 12 ) );
                    }
                }
            }
        } else {
            // Data without a formula field clears the reference types.
            referenceTypes = null;
        }
    }

    @Override
    public int getDatasourceCount() {
        // Without a report state there are no data sources, so the count is 0.
        return reportState != null ? reportState.getDatasources().getDatasourceCount() : 0;
    }

    public void setReferenceTypes( Set<Integer> types ) {
        // The set is stored as given. A later setFormulaData call with reference holders replaces
        // it.
        referenceTypes = types;
    }
}
