/*
 * Sets the table used by a component's datasource-backed data view. setTable reads the component's
 * current data definition, stored as JSON in its renderer properties, or starts a new "datasource"
 * definition when none exists. It checks the requested table against the named data source with
 * DataSourceDataView.findTable and records the returned table name. The definition is then written
 * back as JSON into the same property map. Template views are rejected, and other extension types
 * are written back without a table.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.dataview.DataViewPropertyKey;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sets the table of the datasource of a component
 */
class SetTableTool implements AITool, BaseAITool {

  /**
   * The assistant that applies the changes to the report
   */
  private final AdHocAiAssistant report;

  SetTableTool(@Nonnull AdHocAiAssistant report) {
    this.report = report;
  }

  @Override
  public @Nonnull String getName() {
    return "set_table";
  }

  @Override
  public @Nonnull String getDescription() {
    return "set the table of a datasource for a component - note the table must exist in the datasource!";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of(refParameter,
        new ParameterDescription("table", "The table of the datasource for the report", ParameterType.string)
    );
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  /**
   * Set the table of the datasource of a component.
   *
   * @param parameters the parameters of the tool call
   * @return always null
   * @throws AIToolException if there is an error
   */
  public @Nullable String setTable(@Nonnull Map<String, Object> parameters) throws AIToolException {
    report.onToolCall(this, parameters);

    String ref = (String)parameters.get("ref");
    String table = (String)parameters.get("table");

    // One Json instance both parses the stored definition and serializes the updated one.
    Json json = new Json();
    var adHocComponent = report.resolveComponent(ref);
    Map<RendererPropertyKey<?>, String> properties = adHocComponent.getProperties();
    // DATA_DEFINITION holds the data view definition as a JSON string, or null when the component
    // has none yet.
    String defJson = properties.get(AdHocRendererFactory.DATA_DEFINITION);
    DataViewDefinition dataViewDef;
    if (defJson != null) { // has already a datasource
      dataViewDef = json.fromJson(defJson, DataViewDefinition.class);
    } else { // start with an empty datasource definition
      // This fresh definition carries no datasource name, so the "datasource" branch below fails
      // for it and asks for a datasource first.
      dataViewDef = new DataViewDefinition("datasource", new HashMap<>());
    }

    Map<DataViewPropertyKey<?>, String> dataViewProperties = dataViewDef.getProperties();
    String extensionName = dataViewDef.getExtensionName();
    // The extension name decides whether a table can be set at all.
    switch (extensionName) {
      case "template": {
        throw report.fail("This datasource does not support tables");
      }
      case "datasource": {
        String dataSourceName = dataViewProperties.get(DataSourceDataView.dataSourceNameKey);
        // A table is meaningful only within a named data source, so the name must be set first,
        // for example with change_datasource.
        if (dataSourceName == null) {
          throw report.fail("No datasource is set. Please set a datasource first before setting the table.");
        }
        // findTable returns the matching table name as the data source knows it, or null when none
        // matches.
        String tableActual = DataSourceDataView.findTable(dataSourceName, table);
        if (tableActual == null) { //the table is not found
          throw report.fail("Table " + table + " not found in data source.");
        }
        // The name returned by findTable is stored, not the raw parameter, so the stored value is
        // the one the data source reported.
        dataViewProperties.put(DataSourceDataView.dataSourceTableKey, tableActual);
        break;
      }
      default:
        // Other extensions, such as uploaded files, get no table, and their definition is stored
        // again unchanged.
        break;
    }
    // The updated definition is serialized back into the component's property map under the same
    // key it was read from.
    properties.put(AdHocRendererFactory.DATA_DEFINITION, json.toJson(dataViewDef));
    return null;
  }

  @Override
  public @Nullable Object call(@Nonnull Map parameters) throws AIToolException {
    return setTable(parameters);
  }

}
