/*
 * Provides the AI tool "add_component", which checks the requested component type and asks the
 * shared AdHocAiSession to add a component, optionally at the element given by ref. Each call
 * first reports itself to the session through onToolCall, then reads the string parameters, then
 * delegates, and returns null instead of a text result.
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
 * Tool for adding a new component to an existing page.
 */
class AddComponentTool implements AITool, BaseAITool {

  private final AdHocAiSession editor;

  AddComponentTool(@Nonnull AdHocAiSession editor) {
    this.editor = editor;
  }

  @Override
  @Nonnull
  public String getName() {
    return "add_component";
  }

  @Override
  @Nonnull
  public String getDescription() {
    return "add a new component to an existing page";
  }

  @Nonnull
  public List<ParameterDescription> getRequiredParameters() {
    return List.of(
            ChangeTypeTool.typeParameter
    );
  }

  @Nonnull
  public List<ParameterDescription> getOptionalParameters() {
    return List.of(
            BaseAITool.refParameter
    );
  }

  @Nullable
  public String addComponent(@Nonnull Map<String, Object> parameters) throws AIToolException {
    editor.onToolCall(this, parameters);
    String ref = (String) parameters.get("ref");
    String type = (String) parameters.get("type");
    // A missing type falls back to "table". Any other value must be one of
    // ChangeTypeTool.toolTypes, so a value such as "pie" raises the session's error and never
    // reaches addComponent.
    if (type == null) {
      type = "table";
    } else if (!Set.of(ChangeTypeTool.toolTypes).contains(type)) {
      throw editor.error("Parameter type must contains "+ Arrays.toString(ChangeTypeTool.toolTypes));
    }
    // ref is optional and can be null here; the session decides how a null target is handled.
    editor.addComponent(ref, type);
    return null;
  }

  @Nullable
  @Override
  public Object call(@Nonnull Map parameters) throws AIToolException {
    return addComponent(parameters);
  }
}
