/*
 * Provides the AI tool "remove", which deletes the element the ref parameter points to, whether
 * that is an attribute of a component or a whole component. The call is reported through
 * onToolCall, the ref string is passed unchecked to the session's removeComponent, and null is
 * returned.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tool for removing attributes and components.
 */
class RemoveTool implements AITool, BaseAITool {

  private final AdHocAiSession editor;

  RemoveTool(@Nonnull AdHocAiSession editor) {
    this.editor = editor;
  }

  @Override
  @Nonnull
  public String getName() {
    return "remove";
  }

  @Override
  @Nonnull
  public String getDescription() {
    return "remove any object/attribute from a component";
  }

  @Nonnull
  public List<ParameterDescription> getRequiredParameters() {
    return List.of(BaseAITool.refParameter);
  }

  @Nonnull
  public List<ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  @Nullable
  public String removeComponent(@Nonnull Map<String, Object> parameters) throws AIToolException {
    editor.onToolCall(this, parameters);
    // A missing ref is not rejected here and reaches the session as null.
    String ref = (String) parameters.get("ref");
    editor.removeComponent(ref);
    return null;
  }

  @Nullable
  @Override
  public Object call(@Nonnull Map parameters) throws AIToolException {
    return removeComponent(parameters);
  }
}
