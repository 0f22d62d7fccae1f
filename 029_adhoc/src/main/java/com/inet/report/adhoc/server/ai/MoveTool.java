/*
 * Provides the AI tool "move", which repositions the element named by ref relative to the element
 * named by targetRef within a list. The position parameter is one of after, before, first or last.
 * The call is reported through onToolCall, then the three strings are passed unchanged to the
 * session's moveComponent. None of them is checked here, so interpreting or rejecting them is left
 * to the session, and null is returned.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tool to move attributes (columns, groups, sorting) to different positions.
 */
class MoveTool implements AITool, BaseAITool {

  private final AdHocAiSession editor;

  /**
   * The four strings are only offered to the model as choices; this class does not enforce them.
   */
  @Nonnull private static final ParameterDescription positionParameter = new ParameterDescription(
          "position", "Position relative to the target: after, before, first, last",
          ParameterType.string,
          "after", "before", "first", "last"
  );

  @Nonnull private static final ParameterDescription targetRefParameter = new ParameterDescription(
          "targetRef", "Reference to the target element in the list",
          ParameterType.string
  );

  MoveTool(@Nonnull AdHocAiSession editor) {
    this.editor = editor;
  }

  @Override
  @Nonnull
  public String getName() {
    return "move";
  }

  @Override
  @Nonnull
  public String getDescription() {
    return "Move an object/attribute (columns, grouping, sortings, cells) to another position in a list";
  }

  @Nonnull
  public List<ParameterDescription> getRequiredParameters() {
    return List.of(BaseAITool.refParameter, targetRefParameter, positionParameter);
  }

  @Nonnull
  public List<ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  @Nullable
  public String moveComponent(@Nonnull Map<String, Object> parameters) throws AIToolException {
    editor.onToolCall(this, parameters);
    // Each value is cast to String, so a non-string parameter fails with ClassCastException before
    // the session is called. A missing key reaches the session as null.
    String ref = (String) parameters.get("ref");
    String targetRef = (String) parameters.get("targetRef");
    String position = (String) parameters.get("position");
    editor.moveComponent(ref, targetRef, position);
    return null;
  }

  @Nullable
  @Override
  public Object call(@Nonnull Map parameters) throws AIToolException {
    return moveComponent(parameters);
  }
}
