package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Change the type of a report component
 */
class ChangeTypeTool implements AITool, BaseAITool {

  /**
   * Types for components
   */
  @Nonnull
  static final String[] TYPES = {"table", "crosstab", "chart"};

  /**
   * Parameter type
   */
  @Nonnull
  static final ParameterDescription TYPE_PARAMETER = new ParameterDescription("type", "The type of a component", ParameterType.string, TYPES);

  /**
   * The assistant that applies the changes to the report
   */
  private final AdHocAiAssistant report;

  ChangeTypeTool(@Nonnull AdHocAiAssistant report) {
    this.report = report;
  }

  @Override
  public @Nonnull String getName() {
    return "change_type";
  }

  @Override
  public @Nonnull String getDescription() {
    return "Changes the type of an existing component";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of(refParameter, TYPE_PARAMETER);
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  /**
   * Change the type of a component.
   *
   * @param parameters the parameters of the tool call
   * @return always null
   * @throws AIToolException if the type is missing or not supported
   */
  public @Nullable String setType(@Nonnull Map<String, Object> parameters) throws AIToolException {
    report.onToolCall(this, parameters);

    String ref = (String)parameters.get("ref");
    String type = (String)parameters.get("type");
    // The type is checked case-sensitively against TYPES before the component is touched, so
    // "Table" is rejected.
    if (type == null || !Set.of(TYPES).contains(type)) {
      throw report.fail("Parameter type must contains " + Arrays.toString(TYPES));
    }
    report.changeComponentType(ref, type);
    return null;
  }

  @Override
  public @Nullable Object call(@Nonnull Map parameters) throws AIToolException {
    return setType(parameters);
  }

}
