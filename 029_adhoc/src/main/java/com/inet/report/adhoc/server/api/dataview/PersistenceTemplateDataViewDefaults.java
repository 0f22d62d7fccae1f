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
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataViewFactory;
import com.inet.report.adhoc.server.renderer.MessageResources;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.ColumnInfo;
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
 * Implementation of {@link TemplateDataViewDefaults} that holds its properties itself.
 */
@JsonData
@PublicApi
public class PersistenceTemplateDataViewDefaults implements TemplateDataViewDefaults {

    @Nonnull
    private GUID id;
    @Nonnull
    private String name;
    private String description;
    private DataViewAccessList accessList;
    private Map<RendererPropertyKey<?>, String> properties;

    /**
     * Necessary default constructor for the serialization of this object.
     */
    @SuppressWarnings("unused")
    private PersistenceTemplateDataViewDefaults() {
        //
    }

    /**
     * Create a new instance from the defaults
     *
     * @param id the unique ID of this dataview
     * @param name the user defined name of the dataview
     * @param description an optional description of the dataview
     * @param accessList the users that can see this dataview
     * @param properties the properties
     */
    public PersistenceTemplateDataViewDefaults(@Nonnull GUID id, @Nonnull String name, String description,
            @Nonnull DataViewAccessList accessList, @Nonnull Map<RendererPropertyKey<?>, String> properties) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.accessList = accessList;
        this.properties = properties;
    }

    @Override
    @Nonnull
    public GUID getID() {
        return id;
    }

    @Nonnull
    public Map<RendererPropertyKey<?>, String> getProperties() {
        // The field may be null after JSON de-serialization. The empty map that is returned is a
        // fresh copy, so writing to it is never stored.
        return properties != null ? properties : new HashMap<>();
    }

    @Override
    @Nonnull
    public String getExtensionName() {
        return name;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    @Nullable
    public <T> String getString(@Nonnull RendererPropertyKey<T> key) {
        return getProperties().get(key);
    }

    @Override
    @Nonnull
    public DataViewAccessList getAccessList() {
        // This gives a new empty list, with no users and no groups, when none was stored.
        return accessList != null ? accessList : new DataViewAccessList(Collections.emptySet(), Collections.emptySet());
    }


    @Override
    @Nonnull
    public List<@Nonnull Column> getAvailableColumns() {
        try {
            // A throwaway engine is used only to resolve the table and column metadata of the data
            // source.
            Engine engine = RDC.createEmptyEngine("java");
            return getFields(engine, get(TEMPLATESOURCE_KEY));
        } catch (ReportException e) {
            // ErrorCode.throwAny is expected to throw on its own; the cast and the throw only
            // satisfy the compiler.
            throw (RuntimeException)ErrorCode.throwAny(e);
        }
    }

    @Override
    @Nonnull
    public DataView createDataView(@Nonnull Engine engine, @Nullable DataFilter filter) {
        try {
            DataViewDefinition dataViewDefinition = get(TEMPLATESOURCE_KEY);
            // This is a raw cast because the value is passed on as List<LocalizedKey>; it only
            // works if Column is a LocalizedKey.
            List<LocalizedKey> fields = (List)getFields(engine, dataViewDefinition);
            // The joins are optional. The property holds a JSON list of Join objects that refer to
            // table aliases created by getFields, so that method must run first.
            String autoJoins = dataViewDefinition.getProperties().get(TEMPLATESOURCE_JOINS_KEY);
            if (autoJoins != null) {
                @Nonnull
                List<Join> joins = new Json().fromJson(autoJoins, new JsonParameterizedType(List.class, new Type[] { Join.class }));
                DatabaseTables tables = engine.getDatabaseTables();
                for (Join join : joins) {
                    TableSource from = tables.getTablesource(join.fromTableAlias);
                    DatabaseField databaseField = from.getDatabaseField(join.fromColumn);
                    if (databaseField == null) {
                        // If a join column was not selected as a view column, it is added with
                        // type 11 so that the join has a field to use.
                        from.addColumn(join.fromColumn, 11);
                        databaseField = from.getDatabaseField(join.fromColumn);
                    }
                    TableSource to = tables.getTablesource(join.toTableAlias);
                    DatabaseField databaseField2 = to.getDatabaseField(join.toColumn);
                    if (databaseField2 == null) {
                        to.addColumn(join.toColumn, 11);
                        databaseField2 = to.getDatabaseField(join.toColumn);
                    }
                    tables.addJoin(from, databaseField, to, databaseField2, join.joinType, join.linkType);
                }
            }
            // The filter is applied after the tables and joins exist, since the selection formula
            // refers to their fields.
            setSelectionFormula(engine, filter);
            return new SimpleDataView(fields, engine);
        } catch (ReportException e) {
            throw (RuntimeException)ErrorCode.throwAny(e);
        }
    }

    /**
     * Create the fields for the dataview.
     *
     * @param engine the engine to add the table sources to
     * @param dataViewDefinition the definition of the dataview
     * @return the available columns
     * @throws ReportException if any issue occurs
     */
    @Nonnull
    private List<@Nonnull Column> getFields(@Nonnull Engine engine, DataViewDefinition dataViewDefinition) throws ReportException {
        // validate input
        if (dataViewDefinition == null) {
            throw new ValidationException(AdHocRendererFactory.DATA_DEFINITION.getName(), MessageResources.messages.getMsg("err.template.noDataSource"));
        }
        Map<String, String> properties = dataViewDefinition.getProperties();
        String dataSourceName = properties.get(DataSourceDataViewFactory.DATASOURCE_NAME_KEY);
        // A null name is passed to the message as well, so the text gets no useful argument here.
        if (dataSourceName == null) {
            throw new ValidationException(AdHocRendererFactory.DATA_DEFINITION.getName(), MessageResources.messages.getMsg("err.template.noDataSource", dataSourceName));
        }
        String tablesProperty = properties.get(TEMPLATESOURCE_TABLES_KEY);
        if (tablesProperty == null) {
            throw new ValidationException(AdHocRendererFactory.DATA_DEFINITION.getName(), MessageResources.messages.getMsg("err.template.noTable"));
        }
        Json json = new Json();
        // The table key is the database table name, and the display name, if set, is used as the
        // table alias.
        List<LocalizedKey> tables = json.fromJson(tablesProperty, new JsonParameterizedType(List.class, new Type[] { LocalizedKey.class }));
        DataSourceConfiguration dscOfDatasource = DataSourceConfigurationManager.getDataSource(dataSourceName);
        if (dscOfDatasource == null) {
            throw new ValidationException(AdHocRendererFactory.DATA_DEFINITION.getName(), MessageResources.messages.getMsg("err.template.nonExistingDataSource", dataSourceName));
        }
        String columnsProperty = properties.get(TEMPLATESOURCE_COLUMNS_KEY);
        if (columnsProperty == null) {
            throw new ValidationException(AdHocRendererFactory.DATA_DEFINITION.getName(), MessageResources.messages.getMsg("err.template.noTableColumn"));
        }
        List<LocalizedKey> columns = json.fromJson(columnsProperty, new JsonParameterizedType(List.class, new Type[] { LocalizedKey.class }));

        // get the table names, create the tableSources, get the columns, prepare the columnList
        Datasource datasource = engine.getDatabaseTables().getDatasource(0);
        datasource.setDataSourceConfiguration(dscOfDatasource);
        DataFactory dataFactory = datasource.getDataFactory();
        Map<String, TableSource> nameToTableMap = new HashMap<>();
        Map<String, Map<String, Integer>> nameToColumnTypeMap = new HashMap<>();
        for (LocalizedKey table : tables) {
            String tableName = table.getKey();
            String alias = table.getDisplayName();
            if (alias == null) {
                alias = tableName;
            }
            TableSource tableSource = datasource.createTableSource(alias, tableName);
            // The map is keyed by table name, not by alias, so two entries for the same table
            // overwrite each other here.
            nameToTableMap.put(tableName, tableSource);
            // Collectors.toMap throws if the data factory reports the same column name twice.
            Map<String, Integer> columnNameToTypeMap = dataFactory.getColumns(tableSource).stream().collect(Collectors.toMap(ColumnInfo::getName, ColumnInfo::getDataType));
            nameToColumnTypeMap.put(tableName, columnNameToTypeMap);
        }
        List<Column> availableColumns = new ArrayList<>();
        for (LocalizedKey column : columns) {
            // column keys have the form "table.column"
            String key = column.getKey();
            // If there is no dot, the table name is empty and the column is skipped below. A key
            // such as "orders.id" gives table "orders" and column "id".
            int index = key.indexOf('.');
            String columnName = key.substring(index + 1);
            String tableName = key.substring(0, Math.max(index, 0));
            TableSource tableSource = nameToTableMap.get(tableName);
            Map<String, Integer> columnNameToType = nameToColumnTypeMap.get(tableName);
            // Columns whose table is not in the table list are skipped silently.
            if (tableSource != null && columnNameToType != null) {
                // A column that the data source doesn't report falls back to type 11.
                int type = columnNameToType.getOrDefault(columnName, 11);
                tableSource.addColumn(columnName, type);
                availableColumns.add(new Column(key, column.getDisplayName(), type));
            }
        }
        return availableColumns;
    }

    @Override
    public int hashCode() {
        return Objects.hash( accessList, description, id, name, properties );
    }

    @Override
    public boolean equals( @Nullable Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        PersistenceTemplateDataViewDefaults other = (PersistenceTemplateDataViewDefaults)obj;
        return Objects.equals( accessList, other.accessList ) && Objects.equals( description, other.description ) && Objects.equals( id, other.id ) && Objects.equals( name, other.name ) && Objects.equals( properties, other.properties );
    }

    /**
     * Join definition for a join between columns in two tables
     */
    @JsonData
    @PublicApi
    public static class Join {

        private String fromTableAlias;

        private String fromColumn;

        private String toTableAlias;

        private String toColumn;

        private int joinType;

        private int linkType;

        private Join() {
            // needed for JSON
        }

        /**
         * Create a simple definition with default values for JoinType and LinkType
         *
         * @param fromTableAlias The alias name of the first table
         * @param fromColumn the name of the first column
         * @param toTableAlias the alias of the second table
         * @param toColumn the name of the second column
         */
        public Join(String fromTableAlias, String fromColumn, String toTableAlias, String toColumn) {
            // The join type 21 and link type 1 are the defaults used when only the columns are
            // given.
            this(fromTableAlias, fromColumn, toTableAlias, toColumn, 21, 1);
        }

        /**
         * Create the full definition
         *
         * @param fromTableAlias The alias name of the first table
         * @param fromColumn the name of the first column
         * @param toTableAlias the alias of the second table
         * @param toColumn the name of the second column
         * @param joinType type of join
         * @param linkType the operation to link those fields
         */
        public Join(String fromTableAlias, String fromColumn, String toTableAlias, String toColumn, int joinType, int linkType) {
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
