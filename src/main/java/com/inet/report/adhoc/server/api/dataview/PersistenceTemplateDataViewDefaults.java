/*
 * Holds a template data view as persistable data: an ID, a name used as the extension name, a
 * description, an access list and a map from renderer property keys to stored strings. The
 * interface's default get parses these strings, for example the definition stored under
 * TEMPLATESOURCE_KEY. getFields reads the data source name and the table and column JSON from that
 * definition and binds the engine's first data source to that configuration. It then creates one
 * table source per listed table and adds the listed columns. createDataView runs getFields first,
 * then adds any joins, applies the filter's selection formula and wraps the engine in a
 * SimpleDataView. Join is the stored shape of one join.
 */
package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.report.DatabaseField;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default implementation for data view defaults.
 */
@PublicApi
@JsonData
public class PersistenceTemplateDataViewDefaults implements TemplateDataViewDefaults
{
    @Nonnull
    private GUID id;

    @Nonnull
    private String name;

    private String description;

    private DataViewAccessList accessList;

    /**
     * Values are strings that the interface's default get returns as they are for String keys and
     * parses as JSON for other key types.
     */
    private Map<RendererPropertyKey<?>, String> properties;

    /**
     * Leaves every field unset, which is why getProperties and getAccessList fall back to empty
     * values when their field is null.
     */
    private PersistenceTemplateDataViewDefaults()
    {
    }

    /**
     * @param id the ID of the data view
     * @param name a dedicated name that should be used in the dialog
     * @param description a description of the data view
     * @param accessList the access list
     * @param properties the renderer properties
     */
    public PersistenceTemplateDataViewDefaults( @Nonnull GUID id, @Nonnull String name,
                                                String description, @Nonnull DataViewAccessList accessList,
                                                @Nonnull Map<RendererPropertyKey<?>, String> properties )
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.accessList = accessList;
        this.properties = properties;
    }

    @Override
    public @Nonnull GUID getID()
    {
        return id;
    }

    /**
     * @return the properties
     */
    public @Nonnull Map<RendererPropertyKey<?>, String> getProperties()
    {
        // The fallback is a new map on each call, so anything put into it is not kept on this
        // object.
        return properties != null ? properties : new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        // The stored name doubles as the extension name, and through the interface default also as
        // the display name.
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getDescription()
    {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> @Nullable String getString( @Nonnull RendererPropertyKey<T> property )
    {
        // Returns the raw stored string; it reads the field directly rather than going through
        // getProperties.
        return properties.get( property );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull DataViewAccessList getAccessList()
    {
        DataViewAccessList accessList = this.accessList;
        if( accessList == null )
        {
            // With both sets empty, the interface's hasAccess grants no account access.
            accessList = new DataViewAccessList( Collections.emptySet(), Collections.emptySet() );
        }
        return accessList;
    }

    /**
     * The available columns in the data view
     *
     * @return the available columns
     */
    @Override
    public @Nonnull List<Column> getAvailableColumns()
    {
        try
        {
            // A throwaway engine is used only to resolve the columns; the table sources and
            // columns that getFields adds to it do not reach any other engine.
            Engine engine = RDC.createEmptyEngine( "java" );
            return getFields( engine, get( TEMPLATESOURCE_KEY ) );
        }
        catch( ReportException e )
        {
            // Any ReportException, including a ValidationException from getFields, is handed to
            // ErrorCode.throwAny and the result is thrown.
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter )
    {
        try
        {
            DataViewDefinition dataViewDefinition = this.get( TEMPLATESOURCE_KEY );
            // This must come before the joins: it creates the engine's table sources, and the join
            // loop finds them by alias through getTablesource.
            List<Column> fields = getFields( engine, dataViewDefinition );

            // Joins are optional. With no joins entry, the tables are left unjoined.
            String joins = dataViewDefinition.getProperties().get( TEMPLATESOURCE_JOINS_KEY );
            if( joins != null )
            {
                @Nonnull
                List<Join> joinList = new Json().fromJson( joins, new JsonParameterizedType( List.class, Join.class ) );
                DatabaseTables databaseTables = engine.getDatabaseTables();
                for( Join join : joinList )
                {
                    TableSource fromTable = databaseTables.getTablesource( join.fromTableAlias );
                    DatabaseField fromField = fromTable.getDatabaseField( join.fromColumn );
                    // A join column that was not among the listed columns is added with the fixed
                    // type code 11. It is then looked up again so that addJoin receives a real
                    // field object.
                    if( fromField == null )
                    {
                        fromTable.addColumn( join.fromColumn, 11 );
                        fromField = fromTable.getDatabaseField( join.fromColumn );
                    }

                    TableSource toTable = databaseTables.getTablesource( join.toTableAlias );
                    DatabaseField toField = toTable.getDatabaseField( join.toColumn );
                    if( toField == null )
                    {
                        toTable.addColumn( join.toColumn, 11 );
                        toField = toTable.getDatabaseField( join.toColumn );
                    }
                    // The join and link types come from the stored JSON; joins built with the
                    // four-argument constructor carry 21 and 1.
                    databaseTables.addJoin( fromTable, fromField, toTable, toField, join.joinType, join.linkType );
                }
            }

            // The filter is applied last, once all tables and joins exist; a null filter is passed
            // on to FilterFormulaBuilder as it is.
            setSelectionFormula( engine, filter );

            // Column extends LocalizedKey, so the column list is handed over as localized keys.
            // SimpleDataView indexes them by lower-cased key for display-name lookups.
            return new SimpleDataView( (List<LocalizedKey>)(List<?>)fields, engine );
        }
        catch( ReportException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * List of fields with display names.
     *
     * @param engine the engine to use.
     * @param dataViewDefinition the definition to use.
     * @return list of fields.
     * @throws ReportException if table or columns are not available
     */
    private @Nonnull List<Column> getFields( @Nonnull Engine engine, DataViewDefinition dataViewDefinition ) throws ReportException
    {
        // The definition is null when the templatesource entry is missing, and also when parsing
        // it failed, because the interface's get logs the error and returns null.
        if( dataViewDefinition == null )
        {
            throw new ValidationException( AdHocRendererFactory.DATA_DEFINITION.getName(), RendererHelper.messages.getMsg( "err.template.noDataSource" ) );
        }
        Map<DataViewPropertyKey<?>, String> properties = dataViewDefinition.getProperties();
        String dataSourceName = properties.get( DataSourceDataView.dataSourceNameKey );
        if( dataSourceName == null )
        {
            throw new ValidationException( AdHocRendererFactory.DATA_DEFINITION.getName(), RendererHelper.messages.getMsg( "err.template.noDataSource", dataSourceName ) );
        }

        String tablesJson = properties.get( TEMPLATESOURCE_TABLES_KEY );
        if( tablesJson == null )
        {
            throw new ValidationException( AdHocRendererFactory.DATA_DEFINITION.getName(), RendererHelper.messages.getMsg( "err.template.noTable" ) );
        }
        Json json = new Json();
        // Each entry's key is the table name and its optional display name labels the table
        // source.
        List<LocalizedKey> tables = json.fromJson( tablesJson, new JsonParameterizedType( List.class, LocalizedKey.class ) );

        // A name with no stored configuration is reported as a validation error rather than
        // failing later inside the engine.
        DataSourceConfiguration dataSourceCfg = DataSourceConfigurationManager.getDataSource( dataSourceName );
        if( dataSourceCfg == null )
        {
            throw new ValidationException( AdHocRendererFactory.DATA_DEFINITION.getName(), RendererHelper.messages.getMsg( "err.template.nonExistingDataSource", dataSourceName ) );
        }

        String columnsJson = properties.get( TEMPLATESOURCE_COLUMNS_KEY );
        if( columnsJson == null )
        {
            throw new ValidationException( AdHocRendererFactory.DATA_DEFINITION.getName(), RendererHelper.messages.getMsg( "err.template.noTableColumn" ) );
        }
        List<LocalizedKey> columns = json.fromJson( columnsJson, new JsonParameterizedType( List.class, LocalizedKey.class ) );

        // Binds the engine's data source at index 0 to the configuration, so every table source
        // created below belongs to it.
        Datasource datasource = engine.getDatabaseTables().getDatasource( 0 );
        datasource.setDataSourceConfiguration( dataSourceCfg );

        DataFactory dataFactory = datasource.getDataFactory();
        Map<String, TableSource> allTables = new HashMap<>();
        Map<String, Map<String, Integer>> tablesColumns = new HashMap<>();
        for( LocalizedKey tableDefinition : tables )
        {
            String key = tableDefinition.getKey();
            String displayName = tableDefinition.getDisplayName();
            if( displayName == null )
            {
                displayName = key;
            }
            // Tables are indexed by key, not display name, because the column keys below refer to
            // tables by key.
            TableSource tableSource = datasource.createTableSource( displayName, key );
            allTables.put( key, tableSource );

            // Records each table's column names and data types as reported by the data factory.
            // Collectors.toMap throws IllegalStateException if a table reports the same column
            // name twice.
            tablesColumns.put( key, dataFactory.getColumns( tableSource ).stream().
                                                            collect( Collectors.toMap( ColumnInfo::getName, ColumnInfo::getDataType ) ) );
        }

        List<Column> availableColumns = new ArrayList<>();
        for( LocalizedKey columnKeyAndDisplayName : columns )
        {
            // the column key has the form "table.column"
            String name = columnKeyAndDisplayName.getKey();
            // Splits at the first dot. "orders.id" gives table "orders" and column "id", while
            // "dbo.orders.id" gives table "dbo" and column "orders.id".
            int splitPos = name.indexOf( '.' );
            String columnName = name.substring( splitPos + 1 );
            String table = name.substring( 0, Math.max( splitPos, 0 ) );

            TableSource tableSource = allTables.get( table );
            Map<String, Integer> map = tablesColumns.get( table );
            // Columns whose table is not in the tables list are dropped without an error.
            if( tableSource != null && map != null )
            {
                // A column the data factory did not report gets the same fixed type code 11 used
                // for join columns.
                int dataType = map.getOrDefault( columnName, 11 );
                tableSource.addColumn( columnName, dataType );
                availableColumns.add( new Column( name, columnKeyAndDisplayName.getDisplayName(), dataType ) );
            }
        }

        return availableColumns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Uses the same five fields as equals, so equal objects hash alike.
        return Objects.hash( accessList, description, id, name, properties );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Requires the exact same class, so a subclass instance is never equal to this one.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        PersistenceTemplateDataViewDefaults other = (PersistenceTemplateDataViewDefaults)obj;
        return Objects.equals( accessList, other.accessList ) //
               && Objects.equals( description, other.description ) //
               && Objects.equals( id, other.id ) //
               && Objects.equals( name, other.name ) //
               && Objects.equals( properties, other.properties );
    }

    /**
     * Json object that defines join information how data should be read.
     */
    @PublicApi
    @JsonData
    public static class Join
    {
        private String fromTableAlias;
        private String fromColumn;
        private String toTableAlias;
        private String toColumn;
        private int joinType;
        private int linkType;

        private Join()
        {
        }

        /**
         * Create a join information.
         *
         * @param fromTableAlias the from table alias
         * @param fromColumn the from table column
         * @param toTableAlias the to tables alias
         * @param toColumn the to table column
         */
        public Join( String fromTableAlias, String fromColumn, String toTableAlias, String toColumn )
        {
            // Fills in join type 21 and link type 1 as the defaults.
            this( fromTableAlias, fromColumn, toTableAlias, toColumn, 21, 1 );
        }

        /**
         * Create a join information.
         *
         * @param fromTableAlias the from table alias
         * @param fromColumn the from table column
         * @param toTableAlias the to tables alias
         * @param toColumn the to table column
         * @param joinType See JOINTYPE_*
         * @param linkType See LINKTYPE_*
         */
        public Join( String fromTableAlias, String fromColumn, String toTableAlias, String toColumn, int joinType, int linkType )
        {
            this.fromTableAlias = fromTableAlias;
            this.fromColumn = fromColumn;
            this.toTableAlias = toTableAlias;
            this.toColumn = toColumn;
            this.joinType = joinType;
            this.linkType = linkType;
        }

        /**
         * Table to join from.
         *
         * @return table alias
         */
        public String getFromTableAlias()
        {
            return fromTableAlias;
        }

        /**
         * Column to join from.
         *
         * @return the name of the column
         */
        public String getFromColumn()
        {
            return fromColumn;
        }

        /**
         * Table to join to.
         *
         * @return table alias
         */
        public String getToTableAlias()
        {
            return toTableAlias;
        }

        /**
         * Column to join to.
         *
         * @return the name of the column
         */
        public String getToColumn()
        {
            return toColumn;
        }

        /**
         * Join type.
         *
         * @return See JOINTYPE_*
         */
        public int getJoinType()
        {
            return joinType;
        }

        /**
         * Link type of the join.
         *
         * @return See LINKTYPE_*
         */
        public int getLinkType()
        {
            return linkType;
        }

    }
}
