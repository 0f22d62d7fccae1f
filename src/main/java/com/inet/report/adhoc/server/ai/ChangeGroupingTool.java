/*
 * Handles the "change_grouping" tool call for the component named by "ref". call forwards to
 * setGrouping, which reports the call to the assistant and then either removes that component when
 * no "id" is given, or builds a GroupData from the whole parameter map. It then stores the
 * GroupData under the groups key of the component's renderer. Only table and crosstab renderers
 * have such a key; any other extension name makes the assistant raise an error.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabRendererFactory;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Add/change a grouping of a table or crosstab component (NOT for chart)
 */
class ChangeGroupingTool implements AITool, BaseAITool {

  /**
   * The assistant that applies the changes to the report
   */
  private final AdHocAiAssistant report;

  ChangeGroupingTool(@Nonnull AdHocAiAssistant report) {
    this.report = report;
  }

  @Override
  public @Nonnull String getName() {
    return "change_grouping";
  }

  @Override
  public @Nonnull String getDescription() {
    return "add/change a grouping of a table or crosstab component (NOT chart)";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of(refParameter, idParameter);
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of(ascParameter, timePeriodParameter, formatParameter);
  }

  /**
   * Set the grouping of a component.
   *
   * @param parameters the parameters of the tool call
   * @return always null
   * @throws AIToolException if there is an error
   */
  public @Nullable String setGrouping(@Nonnull Map<String, Object> parameters) throws AIToolException {
    report.onToolCall(this, parameters);

    String ref = (String)parameters.get("ref");
    // The id is only checked for null here; its content is interpreted by parseGroup.
    Object id = parameters.get("id");

    // A missing id deletes the whole component, not only its grouping.
    if (id == null) {
      report.removeComponent(ref);
    } else {
      GroupData group = BaseAITool.parseGroup(parameters);

      RendererPropertyKey prop;
      var adHocComponent = report.resolveComponent(ref);
      String extensionName = adHocComponent.getExtensionName();
      // The property key depends on the renderer type, since table and crosstab each define their
      // own groups key.
      switch (extensionName) {
        case "table":
          prop = TableRendererFactory.groups;
          break;
        case "crosstab":
          prop = CrosstabRendererFactory.groups;
          break;
        default:
          // Every extension other than table and crosstab ends here, although the message names
          // only chart.
          throw report.fail("chart does not support grouping");
      }
      // The group is set through the renderer-specific key chosen above.
      report.setColumn(ref, prop, group);
    }
    return null;
  }

  @Override
  public @Nullable Object call(@Nonnull Map parameters) throws AIToolException {
    return setGrouping(parameters);
  }
}
