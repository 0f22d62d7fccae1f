/*
 * Supplies the report-specific values a formula reads at run time, such as locales, report date,
 * record and group numbers, progress, selection formula text, fields and field values, data source
 * user names and user properties, by reading them from a ReportContext and its Engine. Field
 * lookup by name falls back to matching database fields by table alias and column label. When
 * formula data is bound, the types of its reference holders are collected into the set that
 * getVisibleSectionIds returns. getAttributeCache gives functions the engine and, when they can be
 * obtained, the current HTTP session and request.
 */
package com.inet.report.formula;

import com.inet.http.servlet.SessionStore;
import com.inet.report.DatabaseField;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.GroupedRowAccess;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportStartup;
import com.inet.report.SpecialField;
import com.inet.report.SummaryInfo;
import com.inet.report.formula.ast.AstErrors;
import com.inet.report.formula.parser.FunctionParser;
import com.inet.report.i18n.ErrorCode;

import java.net.URL;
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
 * A {@link FormulaEngine} for {@link Engine}s
 * 
 */
public class ReportFormulaEngine extends FormulaEngine {

    /**
     * Source of all per-report values below.
     */
    private ReportContext<?> reportContext;
    /**
     * Filled by setFormulaData from the formula field's reference holders, or set directly by
     * setReferenceTypes; null after data without a formula field is bound.
     */
    private Set<Integer> referenceTypes;

    /**
     * Creates a {@link FormulaEngine} for the given report context.
     * 
     * @param environment the parent
     * @param reportContext the report context to wrap
     * @param nodeFactory the ast nodes
     * @param parser  the formula parser
     * @param defaultAttribute the default
     * @param currentField the current field this formula is computed for
     */
    public ReportFormulaEngine( FormulaEnvironment environment,
                                ReportContext<?> reportContext,
                                AstErrors nodeFactory,
                                FunctionParser parser,
                                Object defaultAttribute,
                                Field currentField )
    {
        super( environment, nodeFactory, parser, defaultAttribute, currentField );
        this.reportContext = reportContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getMessageLocale()
    {
        return reportContext.printLocale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getFormatLocale()
    {
        return reportContext.locale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getReportDate()
    {
        // if no report date is set, we use the date of today
        return reportContext.getReportDate() != null ? reportContext.getReportDate() : new Date();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRecordNumber()
    {
        return reportContext.recordNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getRatio()
    {
        return reportContext.getProgress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupedRowAccess getReportInfo()
    {
        return reportContext.getReportData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDataSourceName()
    {
        // Returns the text of the group selection formula, or null when the report has none.
        FormulaField groupSelection = reportContext.getGroupSelectionFormula();
        if( groupSelection != null )
        {
            return groupSelection.getFormula();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportName()
    {
        return reportContext.getReportName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupNumber()
    {
        return reportContext.groupNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGroupName()
    {
        // Returns the text of the record selection formula, or null when the report has none.
        FormulaField recordSelection = reportContext.getRecordSelectionFormula();
        if( recordSelection != null )
        {
            return recordSelection.getFormula();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getDisplayLocale()
    {
        return reportContext.clientLocale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SpecialField getSpecialField( int option )
    {
        return reportContext.getFields().getSpecialField( option );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummaryInfo()
    {
        return reportContext.getSummaryInfo();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFirstRecord()
    {
        // Reports whether the context is currently rendering sections.
        return reportContext.isRenderingSections();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getFieldValue( boolean current, Field field ) throws ReportException
    {
        // Values are read through the grouped row access that getReportInfo returns.
        return getReportInfo().getFieldValue( current, field );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field createFieldByName( boolean current, String fieldName, boolean checkResource )
        throws ReportException
    {
        Field field = null;
        ReportException lastException = null;
        try
        {
            // The context is asked first; only FieldNotFound is swallowed and kept for later, and
            // any other error propagates at once.
            field = reportContext.findField( current, fieldName );
        }
        catch( ReportException e )
        {
            if( e.getErrorCode() != ErrorCode.FieldNotFound.getErrorCodeNumber() )
            {
                throw e;
            }
            // we throw this error message later, so the user get the correct
            // message
            lastException = e;
        }

        // A found field returns at once; a name whose field type is not 14 ends here too,
        // rethrowing the saved FieldNotFound when nothing was found.
        if( field != null || ReportContext.fieldTypeOf( fieldName ) != 14 )
        {
            if( field == null && lastException != null )
            {
                throw lastException;
            }
            return field;
        }

        // the name can be an SQL expression, search the database fields by
        // table alias and column label
        Fields fields = reportContext.getFields();
        // Names of type 14 are compared with alias + "." + trimmed column label of each labeled
        // database field, exactly and with case kept; for example alias orders with label " total
        // " matches "orders.total".
        for( int index = 0; index < fields.getDatabaseFieldsCount(); index++ )
        {
            DatabaseField databaseField = fields.getDatabaseField( index );
            if( databaseField.hasColumnLabel() )
            {
                String full = databaseField.getTableSource().getAlias() + "."
                              + databaseField.getColumnLabel().trim();
                if( fieldName.equals( full ) )
                {
                    return databaseField;
                }
            }
        }

        // if there is a exception, and no field throw the exception
        if( field == null && lastException != null )
        {
            // Nothing matched, so the saved FieldNotFound is thrown; if findField had returned
            // null without an error, null is returned.
            throw lastException;
        }
        return field;
    }

    @Override
    public Field createField(boolean current, int fType, String name, String description, String longDescription,
                             int strLen, int fieldSpecType) throws ReportException{
        return reportContext.createField( current, fType, name, description, longDescription, strLen, fieldSpecType );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount()
    {
        // Returns the context's drill-down group value.
        return reportContext.getDrillDownGroup();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getReportFile() throws ReportException
    {
        return reportContext.getEngine().getReportFile();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getLocaleName()
    {
        // Returns the context's init parameter.
        return reportContext.getInitParameter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParameterName( int index ) throws ReportException
    {
        // Returns null when there are no data sources; otherwise the index is passed on as is and
        // the user name of that data source is returned.
        if( reportContext.getEngine().getDatabaseTables().getDatasourceCount() == 0 )
        {
            return null;
        }
        return reportContext.getEngine().getDatabaseTables().getDatasource( index ).getUsername();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAfterLast()
    {
        return reportContext.isAfterLast();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceBundle getResourceBundle( Locale locale )
    {
        return ReportStartup.getEngineBundle( reportContext, locale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTimeZoneId()
    {
        // Reads the user property "http_server", with the code's fixed default when the property
        // is missing or there are no user properties.
        Properties props = reportContext.getEngine().getUserProperties();
        return props != null ? props.getProperty( "http_server", "http://localhost" )
                        : "http://localhost";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDataSourceName( String msgId )
    {
        // Stops the report engine and passes the message id to it.
        reportContext.getEngine().stop( msgId );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPrintPreview()
    {
        // True when ReportStartup treats the context's engine as the top-level engine.
        return ReportStartup.isTopLevelEngine( reportContext.getEngine() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getVisibleSectionIds()
    {
        // May be null when no formula field is bound and setReferenceTypes was not called.
        return referenceTypes;
    }

    public void setReferenceTypes( Set<Integer> referenceTypes )
    {
        this.referenceTypes = referenceTypes;
    }

    @Override
    public void setFormulaData( IFormulaData value )
    {
        // super runs first so getFormulaField reflects the new data; for data that is not a
        // FormulaField the previous formula field stays set.
        super.setFormulaData( value );
        if( getFormulaField() != null )
        {
            ReferenceHolder[] referenceHolders = getFormulaField().getReferenceHolders();
            // A new set is built only when holders exist; with no holders the previous set is
            // kept. Fields add their type, groups add 12, and a holder that is both adds both.
            if( referenceHolders != null && referenceHolders.length > 0 )
            {
                referenceTypes = new HashSet<Integer>();
                for( ReferenceHolder referenceHolder : referenceHolders )
                {
                    if( referenceHolder instanceof Field )
                    {
                        referenceTypes.add( ( (Field)referenceHolder ).getType() );
                    }
                    if( referenceHolder instanceof Group )
                    {
                        referenceTypes.add( 12 );
                    }
                }
            }
        }
        else
        {
            // Without a formula field the set is cleared.
            referenceTypes = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Class<?>, Object> getAttributeCache()
    {
        // A new map on each call; the engine entry is always present.
        Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
        map.put( Engine.class, reportContext.getEngine() );
        // Session and request are added only when SessionStore provides them; any Throwable is
        // swallowed, so use outside a servlet request still returns the engine entry.
        try
        {
            map.put( HttpSession.class, SessionStore.getHttpSession() );
            map.put( HttpServletRequest.class, SessionStore.getHttpServletRequest() );
        }
        catch( Throwable e )
        {
            // There is no session...
        }
        return map;
    }
}
