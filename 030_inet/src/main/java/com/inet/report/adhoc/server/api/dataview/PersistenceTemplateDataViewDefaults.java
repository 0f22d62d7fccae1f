/*
 * Holds a JSON-persisted data view definition (id, name, description, access list, renderer
 * properties) and turns it into an engine setup. createDataView reads the definition stored under
 * TEMPLATESOURCE_KEY and has getFields validate its properties, point the engine's first
 * datasource at the named configuration, create one table source per table alias and add the
 * selected columns with types reported by the data factory. It then adds the JSON-encoded joins
 * between those aliases, passes the filter to setSelectionFormula and wraps the engine and columns
 * in a SimpleDataView. getAvailableColumns runs the same getFields steps on a fresh empty engine.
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
import com.inet.report.adhoc.server.renderer.RendererMessages;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.DataFactory;

import java.lang.reflect.Type;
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
 * The definition of a default template view containing all necessary
 * information and configurations to personalize the data to access for an extension.
 */
@JsonData
@PublicApi
public class PersistenceTemplateDataViewDefaults implements TemplateDataViewDefaults
{

    /** The id of this data view */
    @Nonnull
    private GUID       id;

    /** The unique name of this data view */
    @Nonnull
    private String     name;
    
    /** The description of this data view */
    private String     description;

    /** The configuration for the access to this data view */
    private DataViewAccessList accessList;

    /** The configuration for this data view */
    private Map<RendererPropertyKey<?>, String   > properties;

    
    /**
     * JSON reading may leave any field null, which is why getProperties and getAccessList fall
     * back to empty values.
     */
    private PersistenceTemplateDataViewDefaults()
    {
        // for json
    }

    /**
     * @param id The uniqueID to identify this object
     * @param name the unique name to display for administrator
     * @param description the descriptio of this data view
     * @param accessList the access list for this view
     * @param properties the persisted configured data view values
     */
    public PersistenceTemplateDataViewDefaults( @Nonnull GUID id,
                                                @Nonnull String name,
                                                String description,
                                                @Nonnull DataViewAccessList accessList,
                                                @Nonnull Map<RendererPropertyKey<?>, String   > properties )
    {
        // The map and access list are stored by reference, so later changes the caller makes to
        // the passed map show through getProperties and getString.
        this.id = id;
        this.name = name;
        this.description = description;
        this.accessList = accessList;
        this.properties = properties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull GUID getID()
    {
        return id;
    }

    /**
     * Returns the configured properties of this data view.
     * 
     * @return the properties, never null
     */
    @Nonnull
    public Map<RendererPropertyKey<?>, String> getProperties()
    {
        // A null map yields a new empty HashMap on each call, so anything put into it is not kept.
        return properties != null ? properties : new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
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
    public <T> @Nullable String getString( @Nonnull RendererPropertyKey<T> key )
    {
        // Reads the stored map directly, so a key without an entry gives null.
        return properties.get(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull DataViewAccessList getAccessList()
    {
        // A null access list yields a new empty list on each call, whose isEmpty() is true.
        return accessList != null ? accessList : new DataViewAccessList(Collections.emptySet(), Collections.emptySet());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<Column> getAvailableColumns()
    {
        try
        {
            // The engine here is a throwaway, so the datasource configuration and table sources
            // that getFields adds never reach a caller's engine. A checked ReportException is
            // rethrown unchecked through ErrorCode.throwAny.
            return getFields(RDC.createEmptyEngine("java"), get(TEMPLATESOURCE_KEY));
        }
        catch( ReportException e )
        {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public @Nonnull DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter )
    {
        try
        {
            DataViewDefinition dataViewDefinition = get(TEMPLATESOURCE_KEY);
            // getFields must run first: it registers the table sources under their aliases, and
            // the join loop looks them up by those aliases.
            List<Column> fields = getFields(engine, dataViewDefinition);
            
            // The joins are stored as a JSON string next to the tables and columns; without that
            // property no joins are added.
            String joinsProperty = dataViewDefinition.getProperties().get(TEMPLATESOURCE_JOINS_KEY);
            if (joinsProperty != null) {
                List<Join> joins = new Json().fromJson(joinsProperty, new JsonParameterizedType(List.class, new Type[] {Join.class}));
                DatabaseTables database = engine.getDatabaseTables();
                for (Join join : joins) {
                    TableSource fromTable = database.getTablesource(join.getFromTableAlias());
                    DatabaseField from = fromTable.getDatabaseField(join.getFromColumn());
                    // A join may use a column that was not selected as a result column; it is
                    // added to the table source here so addJoin gets a field.
                    if (from == null) {
                        // 11 = string column type
                        fromTable.addColumn(join.getFromColumn(), 11);
                        from = fromTable.getDatabaseField(join.getFromColumn());
                    }
                    TableSource toTable = database.getTablesource(join.getToTableAlias());
                    DatabaseField to = toTable.getDatabaseField(join.getToColumn());
                    if (to == null) {
                        toTable.addColumn(join.getToColumn(), 11);
                        to = toTable.getDatabaseField(join.getToColumn());
                    }
                    // The join and link types are passed on as stored, including the fixed
                    // defaults of the four-argument Join constructor.
                    database.addJoin(fromTable, from, toTable, to, join.getJoinType(), join.getLinkType());
                }
            }
            
            // The filter, possibly null, is handed over only after all tables, columns and joins
            // exist on the engine.
            setSelectionFormula(engine, filter);
            
            // The raw cast lets the Column list be passed where SimpleDataView takes a list of
            // LocalizedKey.
            return new SimpleDataView((List)fields, engine);
        }
        catch( ReportException e )
        {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Checks in a fixed order: definition present, datasource name set, tables property set,
     * datasource configuration found, columns property set. Each failure raises a
     * ValidationException tied to the data definition field. It then changes the given engine by
     * adding table sources and columns.
     */
    private @Nonnull List<Column> getFields( @Nonnull Engine engine, DataViewDefinition dataViewDefinition) throws ReportException
    {
        if (dataViewDefinition == null) {
            throw new ValidationException(AdHocRendererFactory.DATA_DEFINITION.getName(), 
                    RendererMessages.messages.getMsg("err.template.noDataSource", new Object[] {}));
        }
      
        Map<String, String> properties = dataViewDefinition.getProperties();
        String datasourceName = properties.get(DataSourceDataView.DATASOURCE_NAME);
        if( datasourceName == null )
        {
            throw new ValidationException(AdHocRendererFactory.DATA_DEFINITION.getName(), 
               RendererMessages.messages.getMsg("err.template.noDataSource", new Object[] {datasourceName}));
        }
      
        List<LocalizedKey> tables;
        List<LocalizedKey> columns;
      
        {
            String tablesValue = properties.get(TEMPLATESOURCE_TABLES_KEY);
            if( tablesValue == null )
            {
                throw new ValidationException(AdHocRendererFactory.DATA_DEFINITION.getName(), 
                  RendererMessages.messages.getMsg("err.template.noTable", new Object[] {}));
            }
            Json json = new Json();
            // Each table entry uses its key as the alias and its display name as the table name.
            tables = json.fromJson(tablesValue, new JsonParameterizedType( List.class, LocalizedKey.class ) );
        }
      
        DataSourceConfiguration dataSourceConfiguration = DataSourceConfigurationManager.getDataSource( datasourceName );
        if( dataSourceConfiguration == null )
        {
            throw new ValidationException(AdHocRendererFactory.DATA_DEFINITION.getName(), 
              RendererMessages.messages.getMsg("err.template.nonExistingDataSource", new Object[] {datasourceName}));
        }
      
        {
            String columnsValue = properties.get(TEMPLATESOURCE_COLUMNS_KEY);
            if( columnsValue == null )
            {
                throw new ValidationException(AdHocRendererFactory.DATA_DEFINITION.getName(), 
                  RendererMessages.messages.getMsg("err.template.noTableColumn", new Object[] {}));
            }
            Json json = new Json();
            columns = json.fromJson( columnsValue, new JsonParameterizedType( List.class, LocalizedKey.class ) );
        }
      
        // Only the engine's first datasource is used; it gets the looked-up configuration before
        // its data factory is read, so column discovery queries that source.
        Datasource ds = engine.getDatabaseTables().getDatasource(0);
        ds.setDataSourceConfiguration(dataSourceConfiguration);
        DataFactory factory = ds.getDataFactory();
      
        Map<String, TableSource> tableSourceMap = new HashMap<>();
        Map<String, Map<String, Integer>> tableColumns = new HashMap<>();
        // For a table entry with key "o" and display name "ORDERS", a table source ORDERS with
        // alias o is created, and the factory's column names and types are stored under "o". If
        // the display name is null, the alias doubles as the table name. Collectors.toMap throws
        // IllegalStateException if the factory reports the same column name twice.
        for( LocalizedKey table : tables )
        {
            String alias = table.getKey();
            String name = table.getDisplayName();
            if (name == null) {
                name = alias;
            }
            TableSource tableSource = ds.createTableSource(name, alias );
            tableSourceMap.put(alias, tableSource );
            tableColumns.put(alias, factory.getColumns(tableSource).stream().collect(
                Collectors.toMap(info -> info.getName(), info -> info.getDataType()
                )));
        }
      
        List<Column> resultColumns = new ArrayList<>();
      
        for( LocalizedKey col : columns )
        {
            String colKey = col.getKey();
            // For the key "o.amount", pointIndex is 1, so qualifiedName is "amount" and aliasName
            // is "o". For a key without a dot, pointIndex is -1, so qualifiedName is the whole key
            // and Math.max makes aliasName empty.
            int pointIndex = colKey.indexOf('.');
            String qualifiedName = colKey.substring( pointIndex + 1 );
            String aliasName = colKey.substring( 0, Math.max( pointIndex, 0 ) );
            TableSource tableSource = tableSourceMap.get(aliasName);
            Map<String, Integer> columnTypes = tableColumns.get(aliasName);
            // Columns whose alias names no listed table are dropped without an error.
            if (tableSource == null || columnTypes == null) {
                continue;
            }
            // unknown columns are added as string columns (type 11)
            int dataType = columnTypes.getOrDefault(qualifiedName, 11);
            tableSource.addColumn(qualifiedName, dataType);
            // The result keeps the full "alias.column" key, so field lookups later go by the
            // qualified key, and the order follows the stored column list.
            resultColumns.add(new Column(colKey, col.getDisplayName(), dataType));
        }
        return resultColumns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Uses the raw fields, so a null map or access list and an empty one hash differently,
        // even though the getters treat them alike.
        return Objects.hash(accessList, description, id, name, properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( @Nullable Object obj )
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        PersistenceTemplateDataViewDefaults other = (PersistenceTemplateDataViewDefaults)obj;
        // Compares the same five raw fields as hashCode, so equal objects also hash equally.
        return Objects.equals(accessList, other.accessList) && Objects.equals(description, other.description)
                        && Objects.equals(id, other.id) && Objects.equals(name, other.name)
                        && Objects.equals(properties, other.properties);
    }

    /**
     * A predefined join between two columns, the person who is creating a new TemplateDataView defines these
     * links to determine which columns to use and join together.
     */
    @JsonData
    @PublicApi
    public static class Join {
        /**
         * The aliases must match the table keys stored in the definition, because createDataView
         * looks up table sources by them.
         */
        private String fromTableAlias;
        private String fromColumn;
        private String toTableAlias;
        private String toColumn;
        private int joinType;
        private int linkType;
        
        /**
         * Used only for JSON reading.
         */
        private Join() {
            
        }
        
        public Join(final String fromTableAlias, final String fromColumn, final String toTableAlias, final String toColumn) {
            // Delegates with fixed join type 21 and link type 1.
            this(fromTableAlias, fromColumn, toTableAlias, toColumn, 21, 1);
        }
        
        public Join(final String fromTableAlias, final String fromColumn, final String toTableAlias, final String toColumn, final int joinType, final int linkType) {
            this.fromTableAlias = fromTableAlias;
            this.fromColumn = fromColumn;
            this.toTableAlias = toTableAlias;
            this.toColumn = toColumn;
            this.joinType = joinType;
            this.linkType = linkType;
        }

        public String getFromTableAlias() {
            return fromTableAlias;
        }

        public String getFromColumn() {
            return fromColumn;
        }

        public String getToTableAlias() {
            return toTableAlias;
        }

        public String getToColumn() {
            return toColumn;
        }

        public int getJoinType() {
            return joinType;
        }

        public int getLinkType() {
            return linkType;
        }
    }
}
