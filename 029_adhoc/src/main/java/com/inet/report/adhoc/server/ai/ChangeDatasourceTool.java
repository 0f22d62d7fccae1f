/*
 * Lets the AI assistant switch the data source of one report component. Each call first notifies
 * the session through onToolCall. It then reads the "ref" and "datasource" parameters and looks
 * the datasource name up in the alias map to get a type and an id. From these it builds a
 * DataViewDefinition with the matching property key and hands it to the session's setDataView. The
 * alias map is given by the creator and is read again on every call.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.dataview.datasource.DatasourceDataView;
import com.inet.report.adhoc.server.dataview.file.FileDataView;
import com.inet.report.adhoc.server.dataview.template.TemplateDataView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AI tool for setting the datasource for a components data view.
 */
class ChangeDatasourceTool implements AITool, BaseAITool {

    private final AdHocAiSession editor;

    /**
     * Maps names the AI may use to strings that hold a data view type and an id, separated by the
     * first colon. A name without an entry is treated as a plain datasource name.
     */
    private Map<String, String> datasourceAliases;

    ChangeDatasourceTool(@Nonnull AdHocAiSession editor, Map<String, String> datasourceAliases) {
        this.editor = editor;
        this.datasourceAliases = datasourceAliases;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_datasource";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "set the datasource of a component";
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getRequiredParameters() {
        return List.of(refParameter, datasourceParameter);
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getOptionalParameters() {
        return List.of();
    }

    /**
     * Sets the datasource of the referenced component.
     *
     * @param parameter the parameters to use
     * @return null
     */
    @Nullable
    public String applyDatasource(@Nonnull Map<String, Object> parameter) throws AIToolException {
        editor.onToolCall(this, parameter);

        String ref = (String)parameter.get("ref");
        String dataName = (String)parameter.get("datasource");

        // Example: an alias mapped to "template:Sales:2" gives type "template" and id "Sales:2".
        // Only the first colon splits, so the id may contain more colons.
        String resolved = this.datasourceAliases.get(dataName);

        String type;
        String id;
        if (resolved != null) {
            int subType = resolved.indexOf(':');
            type = resolved.substring(0, subType);
            id = resolved.substring(subType + 1);
        } else {
            // Unknown names fall back to type "datasource", with the name itself as the id.
            type = "datasource";
            id = dataName;
        }

        Map<String, String> properties = new HashMap<>();

        // Each known type stores the id under its own key. Any other type leaves the properties
        // empty, so the definition carries only the type name.
        switch (type) {
            case "uploadedfile":
            case "uploadedfilewithtables": {
                properties.put(FileDataView.FILE_NAME_KEY, id);
                break;
            }
            case "template": {
                properties.put(TemplateDataView.NAME_KEY, id);
                break;
            }
            case "datasource": {
                properties.put(DatasourceDataView.DATASOURCE_NAME_KEY, id);
                break;
            }
        }

        DataViewDefinition definition = new DataViewDefinition(type, properties);
        // The component named by ref is given the new definition. The tool returns no result text.
        editor.setDataView(ref, definition);
        return null;
    }

    @Nullable
    @Override
    public Object call(@Nonnull Map parameter) throws AIToolException {
        // The interface passes a raw Map, which is handed on unchecked as a map of String to
        // Object.
        return applyDatasource(parameter);
    }
}
