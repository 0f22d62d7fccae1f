/*
 * Supplies the report-specific half of the formula engine. Values, fields, locale, currency,
 * titles and environment data are read from the report context given at construction, while
 * parsing and evaluation stay in FormulaEngine. It also derives, from the bound formula field, the
 * set of types of objects that reference it, and records whether local variables are suppressed.
 */
package com.inet.report.formula;

import com.inet.http.servlet.SessionStore;
import com.inet.report.DatabaseField;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.PropertiesApplier;
import com.inet.report.ReferencingObject;
import com.inet.report.ReportContext2;
import com.inet.report.ReportDataSource;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.SummaryInfo;
import com.inet.report.i18n.ReportErrorCode;

import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Formula engine that evaluates formulas with access to the data of a report processor.
 *
 */
public class FormulaEvaluator extends FormulaEngine {

    /**
     * Every data lookup in this class goes through this context.
     */
    private ReportContext2<?> processor;

    /**
     * Null when no formula field is bound. Filled by setOwner from the field's reference holders:
     * fields contribute their type and groups the value 12. It can also be replaced through
     * setReferenceTypes.
     */
    private Set<Integer> referenceTypes;

    private boolean localsSuppressed;

    /**
     * Create a new engine using a report processor to access the data context and a function parser and AST provider.
     * 
     * @param environment
     *            the formula environment that can interpret the formula syntax.
     * @param processor
     *            the report engine that holds the dynamic data
     * @param astFactory
     *            the AST provider
     * @param currentParser
     *            the parser for user functions and variables
     * @param dsRef
     *            the associated key for data sources. Can be <code>null</code>.
     * @param field
     *            the current field.
     */
    public FormulaEvaluator( FormulaContext2 environment, ReportContext2<?> processor, FormulaFunctions astFactory, FunctionResolver currentParser, Object dsRef, Field field ) {
        super( environment, astFactory, currentParser, dsRef, field );
        this.processor = processor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Currency getCurrency() {
        return this.processor.getCurrency();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getLocale() {
        return this.processor.locale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getReportDate() {
        // Falls back to the current time when the context has no report date.
        return this.processor.getReportDate() != null ? this.processor.getReportDate() : new Date();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCountryCode() {
        return this.processor.countryCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDoubleValue() {
        return this.processor.getDoubleValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportDataSource getVariableHolder() {
        return this.processor.getReportDataSource();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormulaOfFieldTree() {
        FormulaField ff = this.processor.getFormulaField();
        if( ff != null ) {
            return ff.getFormula();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFieldNameSpace() {
        return this.processor.getFieldNameSpace();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSelectionMode() {
        return this.processor.selectionMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSecondFormula() {
        FormulaField ff = this.processor.getSecondFormulaField();
        if( ff != null ) {
            return ff.getFormula();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getTimeLocale() {
        return this.processor.timeLocale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SpecialField getSpecialField( int functionType ) {
        return this.processor.getFields().getSpecialField( functionType );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummaryInfo() {
        return this.processor.getSummaryInfo();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isGroupedReport() {
        return this.processor.isGroupedReport();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getFieldValue( boolean used, Field field ) throws ReportException {
        // Values come from the data source returned by getVariableHolder, not from the field
        // itself.
        return getVariableHolder().getValue( used, field );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field findField( boolean isLazy, String name, boolean reportException ) throws ReportException {
        // Resolution runs in three steps. A FieldNotFound error from the context lookup is
        // remembered and any other error is rethrown. When nothing was found and the name's field
        // type is 14, database fields are searched by alias and label. If that fails too, the
        // remembered error is rethrown; otherwise the result may be null.
        Field field = null;
        ReportException lastException = null;
        try {
            field = this.processor.lookupField( isLazy, name );
        } catch( ReportException ex ) {
            if( ex.getErrorCode() != ReportErrorCode.FieldNotFound.getErrorCodeNumber() ) {
                throw ex;
            }
            lastException = ex;
        }
        if( field == null && ReportContext2.getFieldType( name ) == 14 ) {
            // database fields can also be found in the format "tablealias.columnlabel"
            Fields flds = this.processor.getFields();
            for( int i = 0; i < flds.getDatabaseFieldsCount(); i++ ) {
                DatabaseField dbField = flds.getDatabaseField( i );
                // The label is trimmed before comparing. For example, the name "orders.Total"
                // matches a field with table alias "orders" and column label " Total ". The first
                // match wins.
                if( dbField.hasColumnLabel() && name.equals( dbField.getTableSource().getAlias() + "." + dbField.getColumnLabel().trim() ) ) {
                    return dbField;
                }
            }
        }
        // When the context returned null without an error, null is returned rather than an
        // exception.
        if( field == null && lastException != null ) {
            throw lastException;
        }
        return field;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field findFieldByPath( boolean level0, int fieldType, String namespace, String tableAlias, String columnLabel, int index, int dataType ) throws ReportException {
        return this.processor.lookupFieldByPath( level0, fieldType, namespace, tableAlias, columnLabel, index, dataType );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRecordCount() {
        return this.processor.getRecordCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getReportFile() throws ReportException {
        return this.processor.getEngine().getReportFile();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getReportTitle() {
        return this.processor.getReportTitle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDatasourceUser( int index ) throws ReportException {
        // Returns null when the report has no data sources. Otherwise the index is passed on
        // unchecked.
        if( this.processor.getEngine().getDatabaseTables().getDatasourceCount() == 0 ) {
            return null;
        }
        return this.processor.getEngine().getDatabaseTables().getDatasource( index ).getUsername();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAfterLast() {
        return this.processor.isAfterLast();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceBundle getResourceBundle( Locale locale ) {
        return PropertiesApplier.getResourceBundle( this.processor, locale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServerUrl() {
        // Uses the "http_server" user property. A fixed localhost address is the default both when
        // the property is missing and when there are no user properties.
        Properties properties = this.processor.getEngine().getUserProperties();
        if( properties != null ) {
            return properties.getProperty( "http_server", "http://localhost" );
        }
        return "http://localhost";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopEngine( String warning ) {
        this.processor.getEngine().stop( warning );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPrintingPossible() {
        return PropertiesApplier.isPrintingPossible( this.processor.getEngine() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getReferenceTypes() {
        return this.referenceTypes;
    }

    /**
     * Sets the reference types.
     * 
     * @param referenceTypes
     *            the reference types
     */
    public void setReferenceTypes( Set<Integer> referenceTypes ) {
        this.referenceTypes = referenceTypes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOwner( FormulaRuntimeException owner ) {
        // After the base class binds the field, the reference types are rebuilt from its holders.
        // An object that is both a Field and a Group adds both values. When the field has no
        // holders, null or empty, the previous set is kept. With no field bound, the set becomes
        // null.
        super.setOwner( owner );
        if( getFormulaField() != null ) {
            ReferencingObject[] refs = getFormulaField().getReferenceHolders();
            if( refs != null && refs.length > 0 ) {
                this.referenceTypes = new HashSet<>();
                for( ReferencingObject ref : refs ) {
                    if( ref instanceof Field ) {
                        this.referenceTypes.add( ((Field) ref).getType() );
                    }
                    if( ref instanceof Group ) {
                        this.referenceTypes.add( 12 );
                    }
                }
            }
        } else {
            this.referenceTypes = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Class<?>, Object> getEnvironmentObjects() {
        // The Engine is always included. The session and request are added only if their lookups
        // do not throw, and any throwable is ignored. If the request lookup fails, the session
        // entry stays without a request.
        Map<Class<?>, Object> designerObjects = new HashMap<Class<?>, Object>();
        designerObjects.put( Engine.class, this.processor.getEngine() );
        try {
            HttpSession session = SessionStore.getHttpSession();
            designerObjects.put( HttpSession.class, session );
            designerObjects.put( HttpServletRequest.class, SessionStore.getHttpServletRequest() );
        } catch( Throwable t ) {// ignored
        }
        return designerObjects;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLocalsSuppressed() {
        return this.localsSuppressed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocalsSuppressed( boolean localsSuppressed ) {
        this.localsSuppressed = localsSuppressed;
    }
}
