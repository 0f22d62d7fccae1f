/*
 * Offers the AI a fixed set of report layouts and applies the chosen one. A static map, built once
 * with US-locale messages, links internal layout keys to English display names. The tool publishes
 * those names as the allowed values, and setLayout maps a returned name back to its key
 * case-insensitively. It passes that key to the assistant, together with an optional landscape
 * flag.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.Scope;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.i18n.PageFormat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sets the layout of the report.
 */
class ChangeLayoutTool implements AITool, BaseAITool {

  /**
   * Layout key to display name mapping
   */
  final static Map<String, String> LAYOUTS;

  static {
    // Insertion order is kept, so the offered values list the three web layouts first and then the
    // paper formats in PageFormat.FORMATS order.
    Map<String, String> map = new LinkedHashMap<>();
    // Forces the US locale so display names do not depend on the current client; the
    // try-with-resources block ends the scope after the map is filled.
    try (Scope s = ClientLocale.scope(Locale.US)) {
      map.put("web-column", RendererHelper.messages.getMsg("weblayout.amongeachother"));
      map.put("web-row", RendererHelper.messages.getMsg("weblayout.besideeachother"));
      map.put("web-golden-ratio", RendererHelper.messages.getMsg("weblayout.goldenratio"));
      // Only formats with an id below 256 are offered; a format with id 9 gets the key "paper-9".
      for (var pf : PageFormat.FORMATS) {
        if (pf.getId() < 256) {
          map.put("paper-" + pf.getId(), pf.getName());
        }
      }
    }
    // The map is published only after it is completely filled.
    LAYOUTS = map;
  }

  /**
   * The assistant that applies the changes to the report
   */
  private final AdHocAiAssistant report;

  ChangeLayoutTool(@Nonnull AdHocAiAssistant report) {
    this.report = report;
  }

  @Override
  public @Nonnull String getName() {
    return "change_layout";
  }

  @Override
  public @Nonnull String getDescription() {
    return "set the layout of the report";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
    return List.of();
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
    // The model sees display names only; the keys stay internal and are recovered in setLayout.
    return List.of(
        new ParameterDescription("layout", "The layout of the report", ParameterType.string, LAYOUTS.values().toArray()),
        new ParameterDescription("landscape", "The paper orientation", ParameterType.bool)
    );
  }

  /**
   * Set the layout of the report.
   *
   * @param parameters the parameters of the tool call
   * @return always null
   * @throws AIToolException if there is an error
   */
  public @Nullable String setLayout(@Nonnull Map<String, Object> parameters) throws AIToolException {
    report.onToolCall(this, parameters);

    String layout = (String)parameters.get("layout");
    Boolean landscape = BaseAITool.parseBoolean(parameters.get("landscape"));

    // A layout name that matches no entry is silently ignored, and no layout is set.
    if (layout != null) {
      for (var entry : LAYOUTS.entrySet()) {
        if (layout.equalsIgnoreCase(entry.getValue())) {
          report.setLayout(entry.getKey());
          break;
        }
      }
    } else if (landscape == null) {
      // With neither parameter given, the layout is set to null.
      report.setLayout(null);
    }
    // Orientation is applied independently, so one call can change the layout and the orientation
    // together.
    if (landscape != null) {
      report.setLandscape(landscape);
    }

    return null;
  }

  @Override
  public @Nullable Object call(@Nonnull Map parameters) throws AIToolException {
    return setLayout(parameters);
  }

}
