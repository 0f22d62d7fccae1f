/*
 * Provides the AI tool "add_page", which asks the session to add a component without a target
 * reference. It validates the type exactly as add_component does, reports the call through
 * onToolCall before anything else, and returns null.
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
 * Add a new page to the editor.
 */
class AddPageTool implements AITool, BaseAITool {

  private final AdHocAiSession editor;

  AddPageTool(@Nonnull AdHocAiSession editor) {
    this.editor = editor;
  }

  @Override
  @Nonnull
  public String getName() {
    return "add_page";
  }

  @Override
  @Nonnull
  public String getDescription() {
    return "add a new page with an initial component";
  }

  @Nonnull
  public List<ParameterDescription> getRequiredParameters() {
    return List.of(
            ChangeTypeTool.typeParameter
    );
  }

  @Nonnull
  public List<ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  @Nullable
  public String addPage(@Nonnull Map<String, Object> parameters) throws AIToolException {
    editor.onToolCall(this, parameters);
    String type = (String) parameters.get("type");
    // An absent type defaults to "table". A value outside ChangeTypeTool.toolTypes is rejected
    // through editor.error before the session is changed.
    if (type == null) {
      type = "table";
    } else if (!Set.of(ChangeTypeTool.toolTypes).contains(type)) {
      throw editor.error("Parameter type must contains "+ Arrays.toString(ChangeTypeTool.toolTypes));
    }
    // Unlike add_component, no ref is read, so the session always receives null as the target.
    editor.addComponent(null, type);
    return null;
  }

  @Nullable
  @Override
  public Object call(@Nonnull Map parameters) throws AIToolException {
    return addPage(parameters);
  }
}
