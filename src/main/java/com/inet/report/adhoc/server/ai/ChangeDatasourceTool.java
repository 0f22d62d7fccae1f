/*
 * Turns an AI tool call into a data view definition for one report component. call hands the
 * parameters to setDatasource, which reports the call to the shared assistant and looks up the
 * given datasource name in the injected map of "extension:id" references. A mapped name is split
 * into extension name and id, the id goes under the property key that extension uses, and the
 * definition is passed to the assistant for the component named by "ref". A name without a mapping
 * is used as is, as a plain datasource name.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.report.adhoc.server.api.dataview.DataViewPropertyKey;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.dataview.file.UploadedFileDataView;
import com.inet.report.adhoc.server.dataview.template.TemplateDataView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sets the datasource of a component.
 */
class ChangeDatasourceTool implements AITool, BaseAITool {

  private final AdHocAiAssistant report;

  /**
   * Maps datasource names to references in the form "extension:id"
   */
  private Map<String, String> datasourceRefs;

  ChangeDatasourceTool(@Nonnull AdHocAiAssistant report, Map<String, String> datasourceRefs) {
    this.report = report;
    this.datasourceRefs = datasourceRefs;
  }

  @Override
  public @Nonnull String getName() {
    return "change_datasource";
  }

  @Override
  public @Nonnull String getDescription() {
    return "set the datasource of a component";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of(refParameter, datasourceParameter);
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  /**
   * Set the datasource of a component.
   *
   * @param parameters the parameters of the tool call
   * @return always null
   * @throws AIToolException if there is an error
   */
  @SuppressWarnings("RedundantSuppression")
  public @Nullable String setDatasource(@Nonnull Map<String, Object> parameters) throws AIToolException {
    report.onToolCall(this, parameters);

    String ref = (String)parameters.get("ref");
    String datasource = (String)parameters.get("datasource");

    // The lookup key is the name the model chose; a miss leaves the raw name in datasource and
    // selects the "datasource" extension below.
    String datasourceRef = datasourceRefs.get(datasource);
    String extensionName;
    if (datasourceRef != null) {
      // f.e. datasource:ID
      int i = datasourceRef.indexOf(':');
      // Splits at the first colon, so the value "template:Sales" gives extension "template" and id
      // "Sales".
      extensionName = datasourceRef.substring(0, i);
      datasource = datasourceRef.substring(i + 1);
    } else {
      // just take raw datasource
      extensionName = "datasource";
    }

    Map<DataViewPropertyKey<?>, String> properties = new HashMap<>();

    // Each extension reads its id from its own property key; both uploaded-file variants share one
    // key.
    switch (extensionName) {
      case "template":
        properties.put(TemplateDataView.NAME_KEY, datasource);
        break;
      case "datasource":
        DataViewPropertyKey<String> dataSourceNameKey = DataSourceDataView.dataSourceNameKey;
        properties.put(dataSourceNameKey, datasource);
        break;
      case "uploadedfile":
      case "uploadedfilewithtables":
        properties.put(UploadedFileDataView.uploadedFileIdKey, datasource);
        break;
      // An unknown extension name still produces a definition, but one with an empty property map.
      default:
        break;
    }

    DataViewDefinition dataViewDef = new DataViewDefinition(extensionName, properties);
    report.setDataSource(ref, dataViewDef);

    // The tool result is always null; the effect lies only in the assistant's component state.
    return null;
  }

  @SuppressWarnings("RedundantSuppression")
  @Override
  public @Nullable Object call(@Nonnull Map parameters) throws AIToolException {
    return setDatasource(parameters);
  }

}
