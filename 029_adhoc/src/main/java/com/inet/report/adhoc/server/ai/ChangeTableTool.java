/*
 * Sets the table name inside the data definition of a component for the AI. The definition is
 * stored as a JSON string in the component's renderer properties. It is read back, or defaulted to
 * an empty datasource definition when absent, and updated according to its type. Then it is
 * serialized again and written under the same key. Template definitions are refused with an error.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.dataview.datasource.DatasourceDataView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AI tool for setting the table of the datasource of a component.
 */
class ChangeTableTool implements AITool, BaseAITool {

    private final AdHocAiSession editor;

    ChangeTableTool(@Nonnull AdHocAiSession editor) {
        this.editor = editor;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_table";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "set the table to a datasource of a component";
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getRequiredParameters() {
        return List.of(
            refParameter,
            new ParameterDescription("table", "The table of the datasource for the report", ParameterType.string)
        );
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getOptionalParameters() {
        return List.of();
    }

    /**
     * Sets the table in the data definition of the referenced component.
     *
     * @param parameter the parameters to use
     * @return null
     */
    @Nullable
    public String applyTable(@Nonnull Map<String, Object> parameter) throws AIToolException {

        editor.onToolCall(this, parameter);

        String ref = (String)parameter.get("ref");
        String tableName = (String)parameter.get("table");

        // The same Json instance reads the stored definition and writes the updated one.
        Json json = new Json();

        var renderDef = editor.resolveDefinition(ref);
        Map<String, String> props = renderDef.getProperties();
        String definition = props.get(AdHocRendererFactory.DATA_DEFINITION);
        // When no definition is stored yet, a new "datasource" definition with empty properties is
        // used, so a table can still be set.
        DataViewDefinition definitionString = definition != null
                ? json.fromJson(definition, DataViewDefinition.class)
                : new DataViewDefinition("datasource", new HashMap<>());
        Map<String, String> dsProps = definitionString.getProperties();

        // "template" is refused and "datasource" receives the table name. Any other type, such as
        // an uploaded file, is left unchanged.
        switch (definitionString.getExtensionName()) {
            case "template": {
                throw editor.error("This datasource does not support tables");
            }
            case "datasource": {
                dsProps.put(DatasourceDataView.TABLE_NAME_KEY, tableName);
                break;
            }
            default: {
                break;
            }
        }

        // The definition is serialized again and stored under DATA_DEFINITION, also for types that
        // were left unchanged.
        props.put(AdHocRendererFactory.DATA_DEFINITION, json.toJson(definitionString));
        return null;
    }

    @Nullable
    @Override
    public Object call(@Nonnull Map parameter) throws AIToolException {
        return applyTable(parameter);
    }
}
