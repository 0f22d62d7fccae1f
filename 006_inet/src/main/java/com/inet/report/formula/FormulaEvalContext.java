/*
 * Binds the formula Evaluation to a running report engine, answering report-state queries such as
 * locale, currency, page number, record count, group fields, special fields and field values by
 * delegating to the processor. Beyond delegation it adds three behaviors. findField falls back to
 * a database column matched by table alias and column label. setFormulaData derives the set of
 * field types that a formula field references. getAttributes exposes the engine and, when
 * available, servlet session data to formula functions.
 */
package com.inet.report.formula;

import com.inet.http.servlet.SessionStore;
import com.inet.report.AbstractReportEngine;
import com.inet.report.DataProvider;
import com.inet.report.DatabaseField;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.ReportServerSetup;
import com.inet.report.SpecialField;
import com.inet.report.SummaryInfo;
import com.inet.report.formula.ast.AstFactory;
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
 * Holds some values that are used during evaluation.
 */
public class FormulaEvalContext extends Evaluation
{

    /**
     * Report engine that the queries in this class read; methods use it without null checks.
     */
    private AbstractReportEngine<?> processor;

    /**
     * Types of the fields the bound formula field references, rebuilt in setFormulaData and
     * returned by getSectionIds.
     */
    private Set<Integer> referencedTypes;

    /**
     * Set by setEvaluating and reported by isAborted.
     */
    private boolean deferredEval;

    public FormulaEvalContext( FormulaHost host, AbstractReportEngine<?> processor, AstFactory expressionEvaluator,
                               com.inet.report.formula.parser.FormulaParser parser, Object defaultAttribute, Field currentField )
    {
        super( host, expressionEvaluator, parser, defaultAttribute, currentField );
        this.processor = processor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Currency getCurrency()
    {
        return processor.getCurrency();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getNumberLocale()
    {
        return processor.numberLocale;
    }

    @Override
    public Date getPrintDate()
    {
        // Falls back to the current time when no print date is set, so each such call may return a
        // different instant.
        return processor.getPrintDate() != null ? processor.getPrintDate() : new Date();
    }

    @Override
    public int getPageNumber()
    {
        return processor.pageNumber;
    }

    @Override
    public double getProgressRatio()
    {
        return processor.getProgressRatio();
    }

    @Override
    public DataProvider getReportOptions()
    {
        return processor.getDataEngine();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGroupValue()
    {
        FormulaField gv = processor.getGroupValueField();
        if( gv != null )
        {
            return gv.getFormula();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportTitle()
    {
        return processor.getPageOfText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRecordCount()
    {
        return processor.recordCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGroupName()
    {
        FormulaField gn = processor.getGroupNameField();
        if( gn != null )
        {
            return gn.getFormula();
        }
        else
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getLocale()
    {
        return processor.locale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SpecialField getSpecialField( int code )
    {
        return processor.getFields().getSpecialField( code );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummaryInfo()
    {
        return processor.getSummaryInfo();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFirstInGroup()
    {
        return processor.isInGroupPass();
    }

    /**
     * Field values come from the data engine, the same object getReportOptions returns.
     */
    @Override
    public Object getFieldValue( boolean evaluate, Field field ) throws ReportException
    {
        return getReportOptions().getFieldValue( evaluate, field );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field findField( boolean database, String expression, boolean ignoreRange ) throws ReportException
    {
        // if no field with this name exists, another lookup is tried
        ReportException ignore = null;
        Field result = null;
        try
        {
            result = processor.findField( database, expression );
        }
        catch( ReportException rex )
        {
            // Only a not-found error is recoverable; any other failure propagates.
            if( rex.getErrorCode() != ReportErrorCode.FieldNotFound.getErrorCodeNumber() )
            {
                throw rex;
            }
            // remember the exception, the field may still be found by its alias
            ignore = rex;
        }

        if( result == null )
        {
            // Only expressions whose prefix maps to type 14 are retried against database columns.
            int type = AbstractReportEngine.getFieldTypeForPrefix( expression );
            // the field name is maybe a alias => search in a database field
            if( type == 14 )
            {
                Fields fields = processor.getFields();
                for( int i = 0; i < fields.getDatabaseFieldsCount(); i++ )
                {
                    DatabaseField field = fields.getDatabaseField( i );
                    // Matches table alias plus trimmed column label: alias o with label "Amount "
                    // matches o.Amount. The first match wins and the remembered exception is
                    // dropped.
                    if( field.hasColumnLabel() && expression.equals( field.getTableSource().getAlias() + "." + field.getColumnLabel().trim() ) )
                    {
                        return field;
                    }
                }
            }
        }
        // nothing found, throw the remembered exception
        if( result == null && ignore != null )
        {
            // With no match the original not-found error is rethrown; if the processor returned
            // null without throwing, null is returned.
            throw ignore;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field createField( boolean database, int dataType, String name, String fieldname, String tablename, int subtype, int size )
        throws ReportException
    {
        return processor.createField( database, dataType, name, fieldname, tablename, subtype, size );
    }

    @Override
    public int getTotalPages()
    {
        return processor.getTotalPages();
    }

    @Override
    public URL getReportFile() throws ReportException
    {
        return processor.getEngine().getReportFile();
    }

    @Override
    public final String getReportPath()
    {
        return processor.getDrillInitParam();
    }

    @Override
    public String getSpecialFieldText( int fieldId ) throws ReportException
    {
        // With no datasources there is no user name to report.
        if( processor.getEngine().getDatabaseTables().getDatasourceCount() == 0 )
        {
            return null;
        }
        // fieldId is used directly as a datasource index.
        return processor.getEngine().getDatabaseTables().getDatasource( fieldId ).getUsername();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAfterLast()
    {
        return processor.isAfterLast();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceBundle getResourceBundle( Locale locale )
    {
        return ReportServerSetup.getResourceBundle( processor, locale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportFileName()
    {
        Properties properties = processor.getEngine().getUserProperties();
        // Uses the same fixed default when there are no user properties or the key is missing.
        return properties != null ? properties.getProperty( "http_server", "http://localhost" ) : "http://localhost";
    }

    @Override
    public void setFormulaName( String name )
    {
        // Forwards the name to the engine's stop method.
        processor.getEngine().stop( name );
    }

    @Override
    public boolean isSuppressed()
    {
        // True when ReportServerSetup considers the processor's engine the root engine.
        return ReportServerSetup.isRootEngine( processor.getEngine() );
    }

    @Override
    public Set<Integer> getSectionIds()
    {
        return referencedTypes;
    }

    public void setReferencedFieldTypes( Set<Integer> referencedTypes )
    {
        this.referencedTypes = referencedTypes;
    }

    @Override
    public void setFormulaData( IFormulaData formula )
    {
        // The base class sets formulaField first, and the type collection below reads it.
        super.setFormulaData( formula );
        // Each referencing field contributes its type and each group contributes 12; with no
        // holders the previous set is kept, and a formula that is not a field clears it.
        if( getFormulaField() != null )
        {
            ReferenceHolder[] referenceHolders = getFormulaField().getReferenceHolders();
            if( referenceHolders != null && referenceHolders.length > 0 )
            {
                referencedTypes = new HashSet<>();
                for( ReferenceHolder referenceHolder : referenceHolders )
                {
                    if( referenceHolder instanceof Field )
                    {
                        referencedTypes.add( ( (Field)referenceHolder ).getType() );
                    }
                    if( referenceHolder instanceof Group )
                    {
                        referencedTypes.add( 12 );
                    }
                }
            }
        }
        else
        {
            referencedTypes = null;
        }
    }

    @Override
    public Map<Class<?>, Object> getAttributes()
    {
        // A new map is built on each call, so callers may modify it.
        Map<Class<?>, Object> evaluationContext = new HashMap<>();
        evaluationContext.put( Engine.class, processor.getEngine() );

        // session data is optional, failing to get it must not stop the evaluation
        try
        {
            // If the request lookup throws, the session entry added just before stays in the map.
            evaluationContext.put( HttpSession.class, SessionStore.getHttpSession() );
            evaluationContext.put( HttpServletRequest.class, SessionStore.getHttpServletRequest() );
        }
        catch( Throwable e )
        {
            // ignored, no session available
        }

        return evaluationContext;
    }

    @Override
    public boolean isAborted()
    {
        return this.deferredEval;
    }

    @Override
    public void setEvaluating( boolean flag )
    {
        this.deferredEval = flag;
    }
}
