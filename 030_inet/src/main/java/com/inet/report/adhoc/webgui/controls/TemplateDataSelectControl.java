/*
 * Converts the template data source setting between the browser's string-keyed model and the
 * server's property-key model, in both directions. Going to the server, the JSON select option and
 * the JSON lists of tables, joins and columns are merged into one DataViewDefinition. That
 * definition is stored as JSON under TEMPLATESOURCE_KEY. Going back, that definition is unpacked
 * into separate UI entries again. The two static methods mirror each other: the "extension:name"
 * value format, the two-table threshold for joins and the join type numbers must stay in step
 * between them. JoinDescription is the JSON shape of one join as the UI sends and receives it.
 */
package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.SelectOption;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.webgui.configuration.templates.TableAliasDescription;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;
import com.inet.report.adhoc.webgui.handler.data.SourceSelectOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A select control listing available templates data sources.
 */
@JsonData
public class TemplateDataSelectControl extends BaseControl {

    /**
     * Creates a new control for the template data source.
     */
    public TemplateDataSelectControl() {
        // The template source key name is passed as both BaseControl constructor arguments.
        super(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY.getName(),
              PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY.getName());
    }

    /**
     * Converts the UI model of changed properties to a server model of changed properties.
     *
     * @param uiModel the UI model of changed properties
     * @param serverModel the server model of changed properties
     */
    public static void convertUiModeltoServerModel( @Nonnull Map<String, String> uiModel,
            @Nonnull Map<RendererPropertyKey<?>, String> serverModel ) {
        // The UI value is a JSON-encoded SourceSelectOption. If it is missing or empty,
        // serverModel is left unchanged.
        String propValue = uiModel.get(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY.getName());
        if (!StringFunctions.isEmpty(propValue)) {
            Json json = new Json();
            Map<RendererPropertyKey<?>, String> properties = new HashMap<>();
            SourceSelectOption sourceSelectOption = json.fromJson(propValue, SourceSelectOption.class);
            String value = sourceSelectOption.getValue();
            // The option value must contain a colon, otherwise substring throws. For example,
            // "datasource:Sales" splits into the extension "datasource" and the data source name
            // "Sales".
            int indexOf = value.indexOf(':');
            String extension = value.substring(0, indexOf);
            String dataSourceName = value.substring(indexOf + 1);

            // Only the "datasource" extension fills the property map. Any other extension still
            // produces a DataViewDefinition, but with an empty property map.
            switch (extension) {
                case "datasource":
                    properties.put(DataSourceDataView.DATASOURCE_NAME, dataSourceName);
                    // Joins and columns are read only inside this check. Without a tables entry
                    // they are dropped even when the UI sent them.
                    final String propValueTables = uiModel.get(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_TABLES_KEY.getName());
                    if (!StringFunctions.isEmpty(propValueTables)) {
                        // Each table alias and display name becomes a LocalizedKey. That is the
                        // only table shape the server-side JSON keeps.
                        List<TableAliasDescription> tables = json.fromJson(propValueTables, ArrayList.class, TableAliasDescription.class);
                        final List<LocalizedKey> tableNames =
                                tables.stream().map(t -> new LocalizedKey(t.getAlias(), t.getDisplayName())).collect(Collectors.toList());
                        properties.put(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_TABLES_KEY,
                                       json.toJson(tableNames));
                        // With fewer than two tables any join entry is ignored, and no joins
                        // property is written.
                        if (tables.size() >= 2) {
                            final String propValueJoins = uiModel.get(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_JOINS_KEY.getName());
                            if (!StringFunctions.isEmpty(propValueJoins)) {
                                List<JoinDescription> joins =                                    json.fromJson(propValueJoins,
                                                    ArrayList.class, JoinDescription.class);
                                final List<PersistenceTemplateDataViewDefaults.Join> joinObjects = joins.stream().map(j -> {
                                    // An unset side stays null. A column is only taken when its
                                    // table is present, so a column without a table is lost.
                                    String fromTable = null, fromColumn = null, toTable = null, toColumn = null;
                                    // join types: 21 inner, 22 right, 23 left, 24 full
                                    int joinType = 21;
                                    // Every join gets operator 1. The reverse conversion never
                                    // reads the operator back.
                                    int joinOperator = 1;
                                    if (j.firstTable != null) {
                                        fromTable = j.firstTable.getAlias();
                                        if (j.firstColumn != null) {
                                            fromColumn = j.firstColumn.getLabel();
                                        }
                                    }
                                    if (j.secondTable != null) {
                                        toTable = j.secondTable.getAlias();
                                        if (j.secondColumn != null) {
                                            toColumn = j.secondColumn.getLabel();
                                        }
                                    }
                                    // The UI strings "left", "right" and "full" map to 23, 22 and
                                    // 24. Any other string, including "inner", maps to 21.
                                    switch (j.joinOperation) {
                                        case "left": joinType = 23; break;
                                        case "full": joinType = 24; break;
                                        case "right": joinType = 22; break;
                                        default: joinType = 21; break;
                                    }
                                    return new PersistenceTemplateDataViewDefaults.Join(fromTable, fromColumn, toTable, toColumn, joinType,
                                                                                        joinOperator);
                                }).collect(Collectors.toList());
                                properties.put(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_JOINS_KEY, json.toJson(joinObjects));
                            }
                        }
                        // Columns are converted whether or not joins were present, as long as
                        // tables were given.
                        final String propValueColumns = uiModel.get(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName());
                        if (!StringFunctions.isEmpty(propValueColumns)) {
                            List<ColumnSelectOption> columns =
                                    json.fromJson(propValueColumns, ArrayList.class, ColumnSelectOption.class);
                            final List<LocalizedKey> columnsNames = columns.stream().map(c -> {
                                // The display alias wins over the label. For example, an empty
                                // alias with the label "Amount" stores "Amount" as the display
                                // name, keyed by the option value.
                                String columnLabel = c.getDisplayAlias();
                                if (StringFunctions.isEmpty(columnLabel)) {
                                    columnLabel = c.getLabel();
                                }
                                return new LocalizedKey(c.getValue(), columnLabel);
                            }).collect(Collectors.toList());
                            properties.put(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY, json.toJson(columnsNames));
                        }
                    }
                    break;
            }
            // The extension and all collected properties travel as one JSON string under the
            // single template source key.
            DataViewDefinition dataSource = new DataViewDefinition(extension, properties);
            serverModel.put(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY, json.toJson(dataSource));
        }
    }

    /**
     * Converts the server model of changed properties to a UI model of changed properties.
     *
     * @param serverModel the server model of changed properties
     * @param uiModel the UI model of changed properties
     */
    public static void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>, String> serverModel,
            @Nonnull Map<String, String> uiModel ) {
        // Without a stored definition the UI model is left untouched, so no select option is
        // written either.
        String propertyValue = serverModel.get(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY);
        if (propertyValue == null) {
            return;
        }
        Json json = new Json();
        DataViewDefinition dataSource = json.fromJson(propertyValue, DataViewDefinition.class, Json.NULL_MAP);
        String extension = dataSource.getExtensionName();
        Map<RendererPropertyKey<?>, String> properties = dataSource.getProperties();
        SelectOption selectedItem = null;
        // The extension decides how the stored properties are read. An unknown extension shows a
        // placeholder entry instead of failing.
        switch (extension) {
            case "datasource":
                String dataSourceName = properties.get(DataSourceDataView.DATASOURCE_NAME);
                // This rebuilds the same "extension:name" value that convertUiModeltoServerModel
                // splits. For example, the name "Sales" gives the value "datasource:Sales" with
                // the label "Sales".
                selectedItem = new SelectOption(extension + ":" + dataSourceName, dataSourceName);
                final String tablePropertyValue = properties.get(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_TABLES_KEY);
                if (!StringFunctions.isEmpty(tablePropertyValue)) {
                    // Stored table keys and display names are turned back into
                    // TableAliasDescription objects for the UI.
                    List<LocalizedKey> tableList = json.fromJson(tablePropertyValue, new JsonParameterizedType(ArrayList.class, LocalizedKey.class));
                    uiModel.put(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_TABLES_KEY.getName(),
                                json.toJson(tableList.stream().map(t -> {
                                    return new TableAliasDescription(t.getKey(), t.getDisplayName());
                                }).collect(Collectors.toList())));
                    // The same two-table threshold as the forward conversion, so joins stored for
                    // a single table are not shown.
                    if (tableList.size() >= 2) {
                        final String propValueJoins = properties.get(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_JOINS_KEY);
                        if (!StringFunctions.isEmpty(propValueJoins)) {
                            List<PersistenceTemplateDataViewDefaults.Join> joins =
                                    json.fromJson(propValueJoins, new JsonParameterizedType(ArrayList.class, PersistenceTemplateDataViewDefaults.Join.class), Json.NULL_MAP);
                            final List<JoinDescription> joinObjects = joins.stream().map(j -> {
                                final JoinDescription joinDescription = new JoinDescription();
                                // The display name for the from table is looked up in the stored
                                // table list, matching on the key with everything up to the first
                                // colon removed.
                                if (!StringFunctions.isEmpty(j.getFromTableAlias())) {
                                    // Get table display name from list
                                    String tableDisplayName = tableList.stream().filter(l -> {
                                        String key = l.getKey();
                                        // A key without a colon is compared whole, since indexOf
                                        // returns -1 and the substring starts at 0. For example,
                                        // the key "src:ORDERS" matches the alias "ORDERS". Without
                                        // a match, the alias itself serves as the display name.
                                        return key.substring(key.indexOf(':')+1).equals(j.getFromTableAlias());
                                    }).findAny().orElseGet(() -> new LocalizedKey(j.getFromTableAlias(), j.getFromTableAlias())).getDisplayName();
                                    joinDescription.firstTable = new TableAliasDescription(j.getFromTableAlias(), tableDisplayName);
                                    // Only the column name was stored, so the option value is
                                    // rebuilt as "alias.column", for example "ORDERS.ID", while
                                    // the label stays the bare column name.
                                    if (!StringFunctions.isEmpty(j.getFromColumn())) {
                                        // Only the column name is stored, the other values are defaults
                                        joinDescription.firstColumn = new ColumnSelectOption(j.getFromTableAlias() + "." + j.getFromColumn(), j.getFromColumn(),
                                                                                             -1, AbstractFormatableColumn.ValueFormat.UNFORMATTED);
                                    }
                                }
                                // This side mirrors the from table above, using the to table alias
                                // and column.
                                if (!StringFunctions.isEmpty(j.getToTableAlias())) {
                                    // Get table display name from list
                                    String tableDisplayName = tableList.stream().filter(l -> {
                                        String key = l.getKey();
                                        return key.substring(key.indexOf(':')+1).equals(j.getToTableAlias());
                                    }).findAny().orElseGet(() -> new LocalizedKey(j.getToTableAlias(), j.getToTableAlias())).getDisplayName();
                                    joinDescription.secondTable = new TableAliasDescription(j.getToTableAlias(), tableDisplayName);
                                    if (!StringFunctions.isEmpty(j.getToColumn())) {
                                        // Only the column name is stored, the other values are defaults
                                        joinDescription.secondColumn = new ColumnSelectOption(j.getToTableAlias() + "." + j.getToColumn(), j.getToColumn(),
                                                                                             -1, AbstractFormatableColumn.ValueFormat.UNFORMATTED);
                                    }
                                }
                                // This reverses the forward mapping. 23, 22 and 24 become "left",
                                // "right" and "full". 21 and any other number become "inner", so
                                // an unexpected stored type silently shows as an inner join.
                                switch (j.getJoinType()) {
                                    case 23:
                                        joinDescription.joinOperation = "left";
                                        break;
                                    case 22:
                                        joinDescription.joinOperation = "right";
                                        break;
                                    case 24:
                                        joinDescription.joinOperation = "full";
                                        break;
                                    default:
                                        joinDescription.joinOperation = "inner";
                                }

                                return joinDescription;
                            }).collect(Collectors.toList());
                            uiModel.put(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_JOINS_KEY.getName(), json.toJson(joinObjects));
                        }
                    }
                    // Columns sit inside the tables check, so stored columns are not shown when
                    // the tables entry is missing or empty.
                    final String propValueColumns = properties.get(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY);
                    if (!StringFunctions.isEmpty(propValueColumns)) {
                        // The stored display name fills both the label and the display alias.
                        // Re-saving therefore stores the same name again.
                        List<LocalizedKey> columns = json.fromJson(propValueColumns, new JsonParameterizedType(ArrayList.class, LocalizedKey.class));
                        uiModel.put(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(),
                                    json.toJson(columns.stream().map(c -> {
                                        // Only key and display name are stored, the other values are defaults
                                        return new ColumnSelectOption(c.getKey(), c.getDisplayName(), c.getDisplayName(),
                                                                      -1, AbstractFormatableColumn.ValueFormat.UNFORMATTED, null);
                                    }).collect(Collectors.toList())));
                    }
                }
                break;
            default:
                // The extension is kept only in the label. The value "unknown:Unknown" still
                // parses in the forward conversion, as the extension "unknown".
                selectedItem = new SelectOption("unknown:Unknown", "Unknown " + extension);
        }
        // Every switch branch assigns selectedItem, so a select option is always written here.
        String uiState = json.toJson(selectedItem);
        uiModel.put(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_KEY.getName(), uiState);
    }

    /**
     * Helper class describing a join operation.
     */
    @JsonData
    private static final class JoinDescription {

        /**
         * Any of the table and column fields may be null when the UI leaves a side of the join
         * unset. The forward conversion then keeps null for that side.
         */
        private TableAliasDescription firstTable;

        private TableAliasDescription secondTable;

        /**
         * Holds "inner", "left", "right" or "full" when produced by convertServerModeltoUiModel. A
         * null value here makes the string switch in the forward conversion throw.
         */
        private String joinOperation;

        private ColumnSelectOption firstColumn;

        private ColumnSelectOption secondColumn;

    }
}
