/*
 * Gives formula evaluation its report context by forwarding to a RendererBase and its Engine:
 * locales, page data, dates, selection formulas, the data provider, datasource details and field
 * lookup. Most methods pass the renderer's value straight through. Field lookup by reference name
 * adds a fallback that matches database fields by table alias and column label. setCurrentFmField
 * rebuilds the set of referenced type codes from the current formula's reference holders, and
 * getReferencingTypes returns that set. getInjectInstances collects the engine and, when
 * obtainable, the HTTP session and request.
 */
package com.inet.report.formula;

import com.inet.http.servlet.SessionStore;
import com.inet.report.DatabaseField;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.IDataProvider;
import com.inet.report.ReferenceHolder;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.SummaryInfo;
import com.inet.report.Utils;
import com.inet.report.formula.ast.ASTUtils;
import com.inet.report.formula.parser.FunctionFactory;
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

public class DefaultFormulaRunner extends AbstractFormulaRunner {

    /**
     * Renderer that every context query reads from. It is kept apart from the IFormulaRenderer
     * that the constructor hands to the superclass.
     */
    private RendererBase<?> renderer;

    /**
     * Type codes of the items the current formula refers to. It is set by setCurrentFmField or
     * setReferencingTypes, and it is null until one of them sets it.
     */
    private Set<Integer> referingFields;

    /**
     * Two renderers come in: the IFormulaRenderer goes to the superclass, and only the
     * RendererBase is kept here for the context getters.
     */
    public DefaultFormulaRunner( IFormulaRenderer renderer, RendererBase<?> render, ASTUtils astUtils,
                                 FunctionFactory functionFactory, Object formatVisitor, Field targetField ) {
        super( renderer, astUtils, functionFactory, formatVisitor, targetField );
        this.renderer = render;
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getClientLocale()
     */
    @Override
    public Locale getClientLocale() {
        return renderer.clientLocale;
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getServerLocale()
     */
    @Override
    public Locale getServerLocale() {
        return renderer.serverLocale;
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getCurrentDate()
     */
    @Override
    public Date getCurrentDate() {
        // A date fixed on the renderer takes precedence. Without one, each call returns the moment
        // of that call, so two calls can differ.
        return renderer.getCurrentDate() != null ? renderer.getCurrentDate() : new Date();
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getCurrentPageNumber()
     */
    @Override
    public int getCurrentPageNumber() {
        return renderer.currentPage;
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getSectionPosition()
     */
    @Override
    public double getSectionPosition() {
        return renderer.getSectionPosition();
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getDataProvider()
     */
    @Override
    public IDataProvider getDataProvider() {
        return renderer.getDataProvider();
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getGroupSelection()
     */
    @Override
    public String getGroupSelection() {
        // Returns the text of the group selection formula, or null when the report has none.
        FormulaField formulaField = renderer.getGroupSelection();
        if( formulaField != null ) {
            return formulaField.getFormula();
        }
        return null;
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getPageNofM()
     */
    @Override
    public String getPageNofM() {
        return renderer.getPageNofM();
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getPageOffset()
     */
    @Override
    public int getPageOffset() {
        return renderer.pageOffset;
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getRecordSelection()
     */
    @Override
    public String getRecordSelection() {
        // Same pattern as the group selection: the formula text, or null when no record selection
        // formula exists.
        FormulaField formulaField = renderer.getRecordSelectionFormula();
        if( formulaField != null ) {
            return formulaField.getFormula();
        }
        return null;
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getRessourceLocale()
     */
    @Override
    public Locale getRessourceLocale() {
        return renderer.ressourceLocale;
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getSpecialField(int)
     */
    @Override
    public SpecialField getSpecialField( int field ) {
        return renderer.getFields().getSpecialField( field );
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getSummaryInfo()
     */
    @Override
    public SummaryInfo getSummaryInfo() {
        return renderer.getSummaryInfo();
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#isInRepeatedGroupHeader()
     */
    @Override
    public boolean isInRepeatedGroupHeader() {
        return renderer.isInRepeatedGroupHeader();
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getFieldValueByField(boolean,
     *      com.inet.report.Field)
     */
    @Override
    public Object getFieldValueByField( boolean currentRecord, Field field ) throws ReportException {
        return getDataProvider().getFieldValueByField( currentRecord, field );
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getFieldByRefName(boolean,
     *      java.lang.String, boolean)
     */
    @Override
    public Field getFieldByRefName( boolean ignoreException, String name, boolean useTypeAndDB )
            throws ReportException {
        // Holds a field-not-found error back until the alias and label fallback has also failed.
        ReportException ex = null;
        Field field = null;
        try {
            field = renderer.getFieldByRefName( ignoreException, name );
        } catch( ReportException e ) {
            // Only a FieldNotFound error is deferred; any other error code propagates at once.
            if( e.getErrorCode() == ErrorCode.FieldNotFound.getErrorCodeNumber() ) {
                // remember the exception, the field may still be found by its column label
                ex = e;
            } else {
                throw e;
            }
        }

        // The fallback runs only when the renderer found nothing and the name's type code is 14.
        // The name is compared with alias + '.' + trimmed label. For example, "orders.Total"
        // matches a field in a table aliased "orders" whose label is " Total ". The first match in
        // database field order wins.
        if( field == null && RendererBase.getFieldTypeByName( name ) == 14 ) {
            // find by 'table.name'
            final Fields fields = renderer.getFields();
            for( int i = 0; i < fields.getDatabaseFieldsCount(); i++ ) {
                final DatabaseField databaseField = fields.getDatabaseField( i );
                if( databaseField.hasColumnLabel()
                        && name.equals( databaseField.getTableSource().getAlias() + '.'
                                + databaseField.getColumnLabel().trim() ) ) {
                    return databaseField;
                }
            }
        }
        // The remembered error surfaces only when the fallback also failed. If the renderer
        // returned null without throwing, the caller gets null.
        if( field == null && ex != null ) {
            throw ex;
        }
        return field;
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getFieldBySummary(boolean,
     *      int, java.lang.String, java.lang.String, java.lang.String, int, int)
     */
    @Override
    public Field getFieldBySummary( boolean ignoreException, int type, String name, String groupName, String resetName,
            int changeLevel, int resetLevel ) throws ReportException {
        return renderer.getFieldBySummary( ignoreException, type, name, groupName, resetName, changeLevel, resetLevel );
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getDrillDownGroupLevel()
     */
    @Override
    public int getDrillDownGroupLevel() {
        return renderer.getDrillDownGroupLevel();
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getReportFile()
     */
    @Override
    public URL getReportFile() throws ReportException {
        return renderer.getEngine().getReportFile();
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getFileFormat()
     */
    @Override
    public final String getFileFormat() {
        return renderer.getFileFormat();
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getUserNameForDataSource(int)
     */
    @Override
    public String getUserNameForDataSource( int datasourceIndex ) throws ReportException {
        // With no datasources this returns null instead of indexing into an empty list.
        if( renderer.getEngine().getDatabaseTables().getDatasourceCount() == 0 ) {
            return null;
        }
        return renderer.getEngine().getDatabaseTables().getDatasource( datasourceIndex ).getUsername();
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#isAfterLast()
     */
    @Override
    public boolean isAfterLast() {
        return renderer.isAfterLast();
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getLanguageResourceBundle(java.util.Locale)
     */
    @Override
    public ResourceBundle getLanguageResourceBundle( Locale language ) {
        return Utils.getLanguageResourceBundle( renderer, language );
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getServerLocation()
     */
    @Override
    public String getServerLocation() {
        Properties userProps = renderer.getEngine().getUserProperties();
        if( userProps != null ) {
            return userProps.getProperty( "http_server", "http://localhost" );
        } else {
            return "http://localhost";
        }
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#stopEngine(java.lang.String)
     */
    @Override
    public void stopEngine( String description ) {
        renderer.getEngine().stop( description );
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#isNotInitialized()
     */
    @Override
    public boolean isNotInitialized() {
        return Utils.referencesNotInitialized( renderer.getEngine() );
    }

    /**
     * @see com.inet.report.formula.IFormulaRunner#getReferencingTypes()
     */
    @Override
    public Set<Integer> getReferencingTypes() {
        // The returned set is the live field itself, so changes the caller makes to it are visible
        // here.
        return referingFields;
    }

    /**
     * @param referingFields The referingFields to set.
     */
    public void setReferencingTypes( Set<Integer> referingFields ) {
        this.referingFields = referingFields;
    }

    /**
     * @see com.inet.report.formula.AbstractFormulaRunner#setCurrentFmField(com.inet.report.formula.IFormulaData)
     */
    @Override
    public void setCurrentFmField( IFormulaData field ) {
        // The superclass stores the field first, so getCurrentFmField below sees the new value.
        super.setCurrentFmField( field );
        if( getCurrentFmField() != null ) {
            ReferenceHolder[] holder = getCurrentFmField().getReferenceHolders();
            // The set is rebuilt only when the formula has at least one holder. It becomes null
            // only when the current field is null. A non-null field with no holders leaves the
            // earlier set in place.
            if( holder != null && holder.length > 0 ) {
                referingFields = new HashSet<Integer>();
                for( Object f : holder ) {
                    // The Field and Group checks are independent, so a holder that is both
                    // contributes both codes.
                    if( f instanceof Field ) {
                        referingFields.add( ((Field)f).getType() );
                    }
                    if( f instanceof Group ) {
                        // type used for group references
                        referingFields.add( 12 );
                    }
                }
            }
        } else {
            referingFields = null;
        }
    }

    @Override
    public int getDatasourceCount() {
        // Reports zero when no renderer is present.
        return renderer != null ? renderer.getDbTables().getDatasourceCount() : 0;
    }

    /**
     * @return a map with instances
     */
    @Override
    public Map<Class<?>, Object> getInjectInstances() {
        // The engine is always put into the map.
        Map<Class<?>, Object> instances = new HashMap<>();
        instances.put( Engine.class, renderer.getEngine() );
        // If either SessionStore call throws, the map keeps whatever was added before the failure.
        // A failure on the request lookup therefore still leaves the session entry in place.
        try {
            instances.put( HttpSession.class, SessionStore.getHttpSession() );
            instances.put( HttpServletRequest.class, SessionStore.getHttpServletRequest() );
        } catch( Throwable th ) {
            // session data is optional
        }
        return instances;
    }
}
