/*
 * Provides the AI tool "change_type", and also owns the list of component types and the type
 * parameter schema that add_component and add_page reuse. After reporting the call through
 * onToolCall, it checks the requested type and passes ref and type to the session's
 * changeComponentType, returning null.
 */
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
 * Tool for changing the component type.
 */
class ChangeTypeTool implements AITool, BaseAITool {

  /**
   * This one array supplies the choices of typeParameter and the membership checks in change_type,
   * add_component and add_page, so a type added here is accepted by all three.
   */
  @Nonnull static final String[] toolTypes = new String[]{"table", "crosstab", "chart"};

  @Nonnull
  static final ParameterDescription typeParameter = new ParameterDescription(
          "type", "The type of a component",
          ParameterType.string, toolTypes
  );

  private final AdHocAiSession editor;

  ChangeTypeTool(@Nonnull AdHocAiSession editor) {
    this.editor = editor;
  }

  @Override
  @Nonnull
  public String getName() {
    return "change_type";
  }

  @Override
  @Nonnull
  public String getDescription() {
    return "Changes the type of an existing component";
  }

  @Nonnull
  public List<ParameterDescription> getRequiredParameters() {
    return List.of(BaseAITool.refParameter, typeParameter);
  }

  @Nonnull
  public List<ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  @Nullable
  public String changeComponentType(@Nonnull Map<String, Object> parameters) throws AIToolException {
    editor.onToolCall(this, parameters);
    String ref = (String) parameters.get("ref");
    String type = (String) parameters.get("type");
    // Unlike the two add tools, there is no default here: a missing type is rejected just like an
    // unknown one.
    if (type == null || !Set.of(toolTypes).contains(type)) {
      throw editor.error("Parameter type must contains "+ Arrays.toString(toolTypes));
    }
    editor.changeComponentType(ref, type);
    return null;
  }

  @Nullable
  @Override
  public Object call(@Nonnull Map parameters) throws AIToolException {
    return changeComponentType(parameters);
  }
}
