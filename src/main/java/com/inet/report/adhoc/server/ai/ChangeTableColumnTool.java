package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Add/change a column to a table component (NOT for crosstab)
 */
class ChangeTableColumnTool implements AITool, BaseAITool {

  /**
   * The assistant that applies the changes to the report
   */
  private final AdHocAiAssistant report;

  ChangeTableColumnTool(@Nonnull AdHocAiAssistant report) {
    this.report = report;
  }

  @Override
  public @Nonnull String getName() {
    return "change_table_column";
  }

  @Override
  public @Nonnull String getDescription() {
    return "add/change a column to a table component (NOT for crosstabs)";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of(refParameter, idParameter);
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of(formatParameter, summaryParameter);
  }

  /**
   * Set the table column of a component.
   *
   * @param parameters the parameters of the tool call
   * @return always null
   * @throws AIToolException if there is an error
   */
  public @Nullable String setTableColumn(@Nonnull Map<String, Object> parameters) throws AIToolException {
    report.onToolCall(this, parameters);

    String ref = (String)parameters.get("ref");
    String id = (String)parameters.get("id");
    // When id is missing, the component is removed instead of one of its columns.
    if (id == null) {
      report.removeComponent(ref);
    } else {
      AbstractFormatableColumn.ValueFormat format = BaseAITool.parseFormat(parameters);
      SummaryOperation summary = BaseAITool.parseSummary(parameters);
      // A missing summary gives an empty summary list; at most one summary is set per call.
      TableColumnData columnData = new TableColumnData(id, format, summary == null ? List.of() : List.of(summary));
      report.setColumn(ref, TableRendererFactory.columns, columnData);
    }
    return null;
  }

  @Override
  public @Nullable Object call(@Nonnull Map parameters) throws AIToolException {
    return setTableColumn(parameters);
  }
}
