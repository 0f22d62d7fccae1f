/*
 * Turns a saved data view into the data setup of the report being built. fillEngine loads the
 * view's report from its URL and copies the pieces into the target engine, each bound to the
 * target by name: every datasource with its table sources and columns, the joins, the formula and
 * SQL fields the view lists, and all prompt fields. When the view has no URL, the engine is fed
 * instead with in-memory rows from the page settings as one table. Field elements of the view's
 * "D" area are handed on to the page settings, and so is the view's getSF value, stored through
 * setName; FilterPageHandler.fillEngine reads it back through getName. getDataViewFields loads the
 * same report to list its fields and to note which datasources still lack a password.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.model.DataView;
import com.inet.adhoc.server.model.LocalizedString;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.CascadingSource;
import com.inet.report.CascadingValueProvider;
import com.inet.report.DatabaseField;
import com.inet.report.DatabasePicture;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.DynamicValueProvider;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FieldValueProvider;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Join;
import com.inet.report.PromptField;
import com.inet.report.QueryValueProvider;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.SummaryInfo;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.translation.Translations;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Page handler for the data view settings. Copies the data sources, joins and fields of the data view into the report.
 */
public class DataViewPageHandler implements PageHandler
{

    /**
     * The name of the csv table.
     */
    public static final String CSV_TABLE_NAME = "csv";


    /**
     *{@inheritDoc}
     */
    @Override
    public Page createPage( Engine engine, final ReportState state )
    {
        if( state.isReadyReport() )//no page for ready reports
        {
            return null;
        }
        // Any report that is not ready gets a DataView page with no user choices or page data set
        // here.
        return new Page( PageType.DataView );
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public Engine fillEngine( Engine engine, VO pageData, ReportState state, PageSettings pageSettings )
        throws ReportException
    {
        // Page data of any other type leaves the engine unchanged.
        if( pageData instanceof DataViewVO )
        {
            DataViewVO data = (DataViewVO)pageData;
            if( data.getURL() == null )
            {
                //userData
                return setUserData( engine, pageSettings.getNames(), pageSettings.getIndexes(),
                                    pageSettings.getData() );
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[AdHoc] set data view properties" );
            }
            // The view's report is read again from its URL on every call; an IOException reaches
            // the caller as a ReportException.
            Engine dataViewEngine = loadDataViewEngine( data, engine.getLocale() );
            // Each target datasource is created with the same configuration name as its source.
            // Later steps (findDatasource for SQL fields, the query providers of prompts) find
            // their datasource by that name, so this loop must run before them.
            for( int i = 0; i < dataViewEngine.getDatabaseTables().getDatasourceCount(); i++ )
            {
                Datasource source = dataViewEngine.getDatabaseTables().getDatasource( i );
                Datasource target = engine.getDatabaseTables().createDatasource(
                                                                                 source.getDataSourceConfigurationName() );
                // A password is set only for server-side DataView objects, and only when the page
                // settings hold a non-null password for this configuration name.
                if( target != null && data instanceof DataView )
                {
                    PasswordData pwd = pageSettings.getPassword();
                    if( pwd != null )
                    {
                        String password = pwd.getPassword( source.getDataSourceConfigurationName() );
                        if( password != null )
                        {
                            target.setPassword( password );
                        }
                    }
                }
                copyTableSources( source, target, data );
            }

            // Joins are copied only after all table sources exist, and they refer to tables by
            // their source and target aliases.
            copyJoins( dataViewEngine.getDatabaseTables(), engine.getDatabaseTables() );
            // Formula and SQL fields are copied only when the view's FieldVO list marks them.
            // Prompt fields are copied in full.
            copyFormulaFields( dataViewEngine.getFields(), engine.getFields(), data );
            copySQLFields( dataViewEngine.getFields(), engine, data );
            // Prompt fields come last, because their value providers look up datasources, database
            // fields and parent prompts in the target engine by name.
            copyPromptFields( dataViewEngine.getFields(), engine.getFields(), engine );
            // The map may be null when reading the view's "D" area failed.
            pageSettings.setElements( getFieldElementMap( dataViewEngine, data ) );

            // The view's own record filter is kept in the page settings through setName, so that
            // the filter page can AND it with the report's filter later.
            if( dataViewEngine.getSFField() != null && !dataViewEngine.getSFField().isEmpty() )
            {
                pageSettings.setName( dataViewEngine.getSF() );
            }

            // Distinct is only switched on here and never switched off.
            if( dataViewEngine.getReportProperties().isDistinct() )
            {
                engine.getReportProperties().setDistinct( true );
            }
        }

        return engine;
    }

    /**
     * Copies the prompt fields, including their default value providers, into the target fields.
     */
    private void copyPromptFields( Fields src, Fields target, Engine engine ) throws ReportException
    {
        // Each prompt is recreated by name, prompt text and value type, and its flags are copied
        // one by one. A default value provider is rebuilt against the target engine: query
        // providers get the target datasource with the same configuration name, and field
        // providers find their value and description fields by name. Cascading providers also find
        // their parent prompt by name and get a new source that carries only the parent's
        // reference name. Any other provider object is shared as is. Without a provider, the
        // static default values and their descriptions are copied.
        for( int i = 0; i < src.getPromptFieldsCount(); i++ )
        {
            PromptField field = src.getPromptField( i );
            PromptField newField = target.addPromptField( field.getName(), field.getPromptText(),
                                                          field.getValueType() );
            newField.setAllowMultipleValues( field.getAllowMultipleValues() );
            newField.setDescriptionOnly( field.isDescriptionOnly() );
            newField.setEditable( field.isEditable() );
            newField.setField( field.getField() );
            newField.setGroup( field.getGroup() );
            newField.setDiscreteOrRangeType( field.getDiscreteOrRangeType() );
            newField.setUseRange( field.getUseRange() );
            // Min and max values are copied only when the range is in use.
            if( field.getUseRange() )
            {
                newField.setMinMaxRangeValues( field.getMinRangeValue(), field.getMaxRangeValue() );
            }
            newField.setPasswordField( field.isPasswordField() );
            DynamicValueProvider oldProvider = field.getDefaultValueProvider();
            if( oldProvider != null )
            {
                // The old provider still points at the view engine's datasource, so the target
                // datasource with the same configuration name takes its place.
                if( oldProvider instanceof QueryValueProvider )
                {
                    String configName =
                                      ( (QueryValueProvider)oldProvider ).getDatasource().getDataSourceConfigurationName();
                    Datasource datasource = engine.getDatabaseTables().getDatasource( configName );
                    String sql = ( (QueryValueProvider)oldProvider ).getSQL();
                    newField.setDefaultValueProvider( new QueryValueProvider( sql, datasource ) );
                }
                else if( oldProvider instanceof FieldValueProvider )
                {
                    // Fields are matched by full name. A name that is absent in the target yields
                    // whatever getDatabaseField returns for it.
                    DatabaseField valueField = engine.getFields().getDatabaseField(
                                                                                    ( (FieldValueProvider)oldProvider ).getValues().getName() );
                    // A provider without a description field stays without one; the null is passed
                    // on.
                    DatabaseField descriptionField =
                                                   ( (FieldValueProvider)oldProvider ).getDescriptions() == null
                                                                                                                 ? null
                                                                                                                 : engine.getFields().getDatabaseField( ( (FieldValueProvider)oldProvider ).getDescriptions().getName() );
                    int sortType = ( (FieldValueProvider)oldProvider ).getSortType();
                    // This check runs only for providers that already passed the
                    // FieldValueProvider test, so a cascading provider gets both the field lookups
                    // above and a parent lookup.
                    if( oldProvider instanceof CascadingValueProvider )
                    {
                        PromptField rootField = ( (CascadingValueProvider)oldProvider ).getParent();
                        // The parent is found by name among the target's prompts. It can be found
                        // only if it was added at a lower index in this loop.
                        PromptField parentField = engine.getFields().getPromptField( rootField.getName() );
                        final String parentRefName =
                                                   ( (CascadingValueProvider)oldProvider ).getParentSource().getFieldRefName();
                        // This source holds only the parent's reference name string, so the new
                        // provider keeps no object from the view engine.
                        CascadingSource source = new CascadingSource()
                        {
                            @Override
                            public String getFieldRefName()
                            {
                                return parentRefName;
                            }
                        };

                        CascadingValueProvider provider = new CascadingValueProvider( parentField, source, valueField,
                                                                                      descriptionField, sortType );
                        newField.setDefaultValueProvider( provider );
                    }
                    else
                    {
                        newField.setDefaultValueProvider( new FieldValueProvider( valueField, descriptionField,
                                                                                  sortType ) );
                    }
                }
                else
                {
                    // The same provider instance is then shared by both engines.
                    newField.setDefaultValueProvider( oldProvider );
                }
            }
            else
            {
                // The prompt has no provider, so its static value list and descriptions are taken
                // over directly.
                newField.setDefaultValues( field.getDefaultValues() );
                newField.setPromptValueDescriptions( field.getPromptValueDescriptions() );
            }
        }

    }

    /**
     * Maps the reference name of each field element in the view's "D" area to that element. If two
     * elements share a reference name, the later one wins. Returns null when the area lookup
     * throws.
     */
    private HashMap<String, Element> getFieldElementMap( Engine source, DataViewVO data )
    {
        HashMap<String, Element> impSet = new HashMap<String, Element>();
        try
        {
            Area area = source.getArea( "D" );
            for( Element p : PageHandlerUtilities.getElementsOfArea( area, FieldElement.class ) )
            {
                // Elements without a field are skipped, so that getRefName is never called on
                // null.
                if( !( p instanceof FieldElement ) || p.getField() == null )
                {
                    continue;
                }
                impSet.put( p.getField().getRefName(), p );
            }
        }
        catch( ReportException e )
        {
            if( BaseUtils.ht() )
            {
                BaseUtils.c( e );
            }
            return null;
        }

        return impSet;
    }

    /**
     * Recreates each table source with the same database identifier and alias, and adds its
     * columns by short name, value type and label. A column's label is then replaced by the alias
     * of the view's FieldVO with the same full name. For example, a column whose FieldVO has the
     * alias "Customer" gets that as its label; columns without a FieldVO keep the source label.
     */
    private void copyTableSources( Datasource source, Datasource target, DataViewVO data ) throws ReportException
    {
        for( int j = 0; j < source.getTableSourceCount(); j++ )
        {
            TableSource ts = source.getTableSource( j );
            TableSource ctab;
            ctab = target.createTableSource( ts.getDatabaseIdentifier(), ts.getAlias() );
            for( int k = 0; k < ts.getColumnCount(); k++ )
            {
                DatabaseField field = ts.getDatabaseField( k );
                ctab.addColumn( field.getShortName(), field.getValueType(), field.getColumnLabel() );
                // The column just added is fetched again by short name, because the return value
                // of addColumn is not used.
                DatabaseField added = ctab.getDatabaseField( field.getShortName() );
                // The FieldVO lookup uses the full field name, not the short name used for the
                // column.
                FieldVO vo = data.getField( field.getName() );
                if( vo != null )
                {
                    added.setColumnLabel( vo.getAlias() );
                }
            }
            // The SQL of the table source is copied only when it is non-null.
            String query = ts.getSql();
            if( query != null )
            {
                ctab.setSql( query );
            }
        }
    }

    /**
     * addJoin takes the first condition of each join, and conditions from index 1 on are appended.
     * For example, a join with 3 conditions becomes addJoin with condition 0 plus addCondition for
     * 1 and 2. A ReportException ends the copying: joins already added stay, and the rest are
     * skipped without rethrowing.
     */
    private void copyJoins( DatabaseTables source, DatabaseTables target )
    {
        @SuppressWarnings("unchecked" )
        Vector<Join> joins = source.getJoinsEntries();
        try
        {
            for( Join join : joins )
            {
                Join newJoin = target.addJoin(
                                               join.getSourceAlias(),
                                               join.getConditionSourceColumn( 0 ),
                                               join.getTargetAlias(),
                                               join.getConditionTargetColumn( 0 ),
                                               join.getJoinType(),
                                               join.getConditionLinkType( 0 ) );

                for( int j = 1; j < join.getConditionCount(); j++ )
                {
                    newJoin.addCondition( join.getConditionSourceColumn( j ),
                                          join.getConditionTargetColumn( j ),
                                          join.getConditionLinkType( j ) );
                }
            }
        }
        catch( ReportException e )
        {
            if( BaseUtils.ht() )
            {
                BaseUtils.c( e );
            }
        }
    }

    /**
     * The formulas to copy come from the view's FieldVO list and are looked up by name in the view
     * engine. Each one is added with type 0 and then given the source's value type.
     */
    private void copyFormulaFields( Fields srcFields, Fields tarFields, DataViewVO data )
    {
        for( FieldVO fvo : data.getFields() )
        {
            if( fvo.isFormulaField() )
            {

                FormulaField srcFF = srcFields.getFormulaField( fvo.getName() );
                FormulaField tarFF = tarFields.addFormulaField( srcFF.getName(), srcFF.getFormula(), 0 );
                tarFF.setSyntax( srcFF.getSyntax() );
                tarFF.setNullBehavior( srcFF.getNullBehavior() );
                tarFF.setSyntax( srcFF.getSyntax() );
                int valueType = srcFF.getValueType();
                tarFF.setValueType( valueType );
                // A value type of -1 only produces a warning; the field stays in the target.
                if( valueType == -1 )
                {
                    if( BaseUtils.ht() )
                    {
                        BaseUtils.warning( "AdHoc: Formula field '" + fvo.getName() +
                                           "' of DataView '" + data.getName() +
                                           "' seems to have an error and should be reviewed." );
                    }
                }
            }
        }
    }

    /**
     * Each SQL field the view lists is recreated with its name, value type and expression. It is
     * bound to the target datasource that findDatasource returns for the configuration name of its
     * source datasource.
     */
    private void copySQLFields( Fields fields, Engine engine, DataViewVO data ) throws ReportException
    {
        Fields tarFields = engine.getFields();
        for( FieldVO fvo : data.getFields() )
        {
            if( fvo.isSQLField() )
            {
                SQLField srcSQL = fields.getSQLExpressionField( fvo.getName() );
                Datasource cds = findDatasource( engine, srcSQL.getDatasource().getDataSourceConfigurationName() );
                tarFields.addSQLField( srcSQL.getName(),
                                       srcSQL.getValueType(),
                                       srcSQL.getSQLExpression(),
                                       cds ).
                                             setValueType( srcSQL.getValueType() );
            }
        }
    }

    /**
     * Linear search over the target's datasources that returns the first one whose configuration
     * name equals name. It returns null when none matches or when a ReportException occurs.
     */
    private Datasource findDatasource( Engine engine, String name )
    {
        try
        {
            for( int i = 0; i < engine.getDatabaseTables().getDatasourceCount(); i++ )
            {
                Datasource ds = engine.getDatabaseTables().getDatasource( i );
                if( ds.getDataSourceConfigurationName().equals( name ) )
                {
                    return ds;
                }
            }
        }
        catch( ReportException e )
        {
            if( BaseUtils.ht() )
            {
                BaseUtils.c( e );
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clean( Engine engine ) throws ReportException
    {
        // Clearing data-view settings is delegated in a fixed order: table settings first, then
        // datasource settings.
        new TablePageHandler().clean( engine );
        new DatasourcePageHandler().clean( engine );
    }

    /**
     * Creates a new list of {@link FieldVO}s out of the current list of fields in the report.
     *
     * @param dataView the data view
     * @param locale the locale
     * @return a list of all field VOs of the report
     * @throws ReportException is thrown, when the report is corrupted
     */
    @SuppressWarnings("unchecked" )
    public List<FieldVO> getDataViewFields( DataViewVO dataView, Locale locale ) throws ReportException
    {
        Engine e;
        try
        {
            // When loading fails, a server-side DataView is marked invalid before the exception is
            // passed on.
            e = loadDataViewEngine( dataView, locale );
        }
        catch( ReportException ex )
        {
            if( dataView instanceof DataView )
            {
                ( (DataView)dataView ).setValid( false );
            }
            throw ex;
        }
        List<FieldVO> fields = new ArrayList<FieldVO>();
        // Field elements of the "D" area come first in the result, in the order getElementsOfArea
        // returns them.
        for( Element p : PageHandlerUtilities.getElementsOfArea( e.getArea( "D" ), FieldElement.class ) )
        {
            if( !( p instanceof FieldElement ) || p.getField() == null )
            {
                continue;
            }
            Field field = p.getField();
            FieldVO vo = PageHandlerUtilities.getFieldVO( field );
            fields.add( vo );
            // A field of type 14 is cast to DatabaseField, and its alias comes from
            // PageHandlerUtilities.getAlias. Other field types keep the alias that getFieldVO
            // gives them.
            if( field.getType() == 14 )
            {
                DatabaseField dbField = (DatabaseField)field;
                vo.setAlias( PageHandlerUtilities.getAlias( dbField ) );
            }
        }
        // Database pictures are appended after all field elements, and no alias is set for them.
        for( Element p : PageHandlerUtilities.getElementsOfArea( e.getArea( "D" ),
                                                                 DatabasePicture.class ) )
        {
            if( !( p instanceof DatabasePicture ) || p.getField() == null )
            {
                continue;
            }
            FieldVO vo = PageHandlerUtilities.getFieldVO( p.getField() );
            fields.add( vo );
        }
        // Only a server-side DataView also gets localized title and description, and the list of
        // datasources that still need a password.
        if( dataView instanceof DataView )
        {
            DataView view = (DataView)dataView;
            Translations obj = e.getTranslations();
            SummaryInfo si = e.getSummaryInfo();

            // The report title uses REPORT_NAME_PATTERN for translation, while the comments are
            // translated without a pattern.
            view.setDisplayName( new LocalizedString( si.getReportTitle(), obj, LocalizedString.REPORT_NAME_PATTERN ) );
            view.setDisplayDescription( new LocalizedString( si.getComments(), obj ) );

            DatabaseTables tables = e.getDatabaseTables();
            if( tables.getDatasourceCount() > 0 )
            {
                for( int i = 0; i < tables.getDatasourceCount(); i++ )
                {
                    Datasource datasource = tables.getDatasource( i );
                    // A configuration name is listed when its configuration needs a password and
                    // the stored password is null or empty.
                    if( datasource.getDataSourceConfiguration().isNeedPassword() )
                    {
                        if( datasource.getPassword() == null || datasource.getPassword().length() == 0 )
                        {
                            view.addPasswordName( datasource.getDataSourceConfigurationName() );
                        }
                    }
                }
            }

        }

        return fields;
    }

    /**
     * Reads the view's report from its URL through RDC.loadEngine. An IOException is wrapped with
     * errorIOReadingDataview and the URL.
     */
    private Engine loadDataViewEngine( DataViewVO dataView, Locale locale )
        throws ReportException
    {
        URL url = dataView.getURL();
        InputStream in = null;
        try
        {
            in = url.openStream();
            Engine engine = RDC.loadEngine( url, in, null, null );
            return engine;
        }
        catch( IOException c )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( c, ErrorCode.errorIOReadingDataview, url );
        }
    }

    /**
     * Sets the user specific data.
     *
     * @param targetEngine the engine, in which the user data are set
     * @param columnNames the names of the columns
     * @param valueTypes the value types of the users columns
     * @param data the user data
     * @return the changed engine
     * @throws ReportException is thrown, when the report is corrupted
     * @throws IllegalArgumentException if the dimension of the parameters don't match
     */
    private Engine setUserData( Engine targetEngine, String[] columnNames, int[] valueTypes, Object[][] data )
        throws ReportException,
            IllegalArgumentException
    {
        // Validation happens before the engine is changed, so a rejected call leaves the engine as
        // it was.
        if( columnNames == null )
        {
            throw new IllegalArgumentException( "Parameter 'columns' is null." );
        }
        if( valueTypes == null )
        {
            throw new IllegalArgumentException( "Parameter 'fieldTypes' is null." );
        }
        if( data == null )
        {
            throw new IllegalArgumentException( "Parameter 'data' is null." );
        }
        if( columnNames.length != valueTypes.length )
        {
            throw new IllegalArgumentException(
                                                "The count of column names is not equal to the count of column value types" );
        }
        // The column count is checked against the first row only; an empty data array passes this
        // check.
        if( data.length > 0 && columnNames.length != data[0].length )
        {
            throw new IllegalArgumentException( "The count of column names is not equal to the count of data columns" );
        }

        // A datasource configuration is created under a fixed name so that createDatasource can
        // refer to it by name. It is removed again once the table and its columns exist.
        String dsName = "userDataTempConfig";
        DataSourceConfiguration cfg =
                                          DataSourceConfigurationManager.createDataSourceConfiguration( dsName,
                                                                                                        4 );

        Datasource ds = targetEngine.getDatabaseTables().createDatasource( cfg.getConfigurationName() );
        TableSource ct = ds.createTableSource( CSV_TABLE_NAME );

        for( int i = 0; i < columnNames.length; i++ )
        {

            // The page's value types are converted through mapFieldTypeToCC before the columns are
            // added to the single "csv" table.
            ct.addColumn( columnNames[i], PageHandlerUtilities.mapFieldTypeToCC( valueTypes[i] ) );
        }
        DataSourceConfigurationManager.removeDatasourceConfiguration( dsName, 4 );
        // The rows are attached to the engine under the same column names given to the table.
        targetEngine.setData( columnNames, data );

        return targetEngine;
    }
}
