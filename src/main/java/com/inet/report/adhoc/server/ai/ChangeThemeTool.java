package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.theming.ThemeManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Change the theme of a report
 */
class ChangeThemeTool implements AITool, BaseAITool {

  /**
   * The assistant that applies the changes to the report
   */
  private final AdHocAiAssistant report;

  ChangeThemeTool(@Nonnull AdHocAiAssistant report) {
    this.report = report;
  }

  @Override
  public @Nonnull String getName() {
    return "change_theme";
  }

  @Override
  public @Nonnull String getDescription() {
    return "set the theme of the report";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    // Allowed values are read from the ThemeManager on every call, so newly added themes show up
    // without a restart.
    var themes = ThemeManager.getInstance().getThemes();
    Object[] objects = themes.stream().map(t -> t.getName()).toArray();
    return List.of(new ParameterDescription("theme", "The theme of the report", ParameterType.string, objects));
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    return List.of();
  }

  /**
   * Set the theme of the report.
   *
   * @param parameters the parameters of the tool call
   * @return always null
   * @throws AIToolException if there is an error
   */
  public @Nullable String setTheme(@Nonnull Map<String, Object> parameters) throws AIToolException {
    report.onToolCall(this, parameters);

    // The name is passed through without checking it against the listed themes; a null or unknown
    // name is left to setTheme to handle.
    String title = (String)parameters.get("theme");

    report.setTheme(title);
    return null;
  }

  @Override
  public @Nullable Object call(@Nonnull Map parameters) throws AIToolException {
    return setTheme(parameters);
  }

}
