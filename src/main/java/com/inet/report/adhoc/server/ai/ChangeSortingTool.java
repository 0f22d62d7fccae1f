package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.table.TableSortingData;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Add/change the sorting of a table component (NOT for chart or crosstab)
 */
class ChangeSortingTool implements AITool, BaseAITool {

  /**
   * The assistant that applies the changes to the report
   */
  private final AdHocAiAssistant report;

  ChangeSortingTool(@Nonnull AdHocAiAssistant report) {
    this.report = report;
  }

  @Override
  public @Nonnull String getName() {
    return "change_sorting";
  }

  @Override
  public @Nonnull String getDescription() {
    return "add/change the sorting of a table component (NOT chart or crosstab)";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of(refParameter, idParameter);
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of(ascParameter);
  }

  /**
   * Set the sorting of a component.
   *
   * @param parameters the parameters of the tool call
   * @return always null
   * @throws AIToolException if there is an error
   */
  public @Nullable String setSorting(@Nonnull Map<String, Object> parameters) throws AIToolException {
    report.onToolCall(this, parameters);

    String ref = (String)parameters.get("ref");
    // A missing or unparsable asc defaults to ascending.
    Boolean asc = BaseAITool.parseBoolean(parameters.get("asc"));

    String id = (String)parameters.get("id");
    // When id is missing, the component is removed instead of losing its sorting.
    if (id == null) {
      report.removeComponent(ref);
    } else {
      report.setColumn(ref, TableRendererFactory.sorting, new TableSortingData(id, asc == null ? true : asc));
    }
    return null;
  }

  @Override
  public @Nullable Object call(@Nonnull Map parameters) throws AIToolException {
    return setSorting(parameters);
  }
}
