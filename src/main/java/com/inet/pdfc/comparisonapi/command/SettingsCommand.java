/*
 * Updates the current user's comparison settings from request parameters, then sends the client to
 * the info endpoint. buildOutput refuses requests without a current user and optionally resets the
 * settings. It then applies the visible and invisible lists through applyVisibility and parses one
 * hex color per color setting or diff group type. All changes go into one UserSettingsImpl that is
 * saved once at the end.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.ResponseFormat;
import com.inet.pdfc.comparisonapi.server.MultiPartRequestParser;
import com.inet.pdfc.comparisonapi.server.data.OutputRequestHandler;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Command for updating user-specific comparison settings.
 * Handles changes to visibility and color settings for differences.
 *
 * @see UserSettingsImpl
 * @see Settings
 * @see ColorSetting
 * @see VisibilitySetting
 */
@Tag(name = "PDF Comparison", description = "Operations for managing comparison settings")
public class SettingsCommand extends OutputRequestHandler {

  /**
   * Create a new settings command instance.
   */
  public SettingsCommand() {
    super("settings");
  }

  @Operation(
      summary = "Update comparison settings",
      description = "Updates user-specific comparison settings including visibility options "
        + "and color settings. Settings control how differences are displayed in "
        + "comparison results. "
        + "Settings can be reset to defaults or modified individually. "
        + "Visibility settings control which types of changes are shown "
        + "(e.g., additions, deletions). Color settings define how different "
        + "types of changes are highlighted. "
        + "After successful update, redirects to the info endpoint.",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "Settings updated successfully. Response will be empty due to redirect."
          ),
          @ApiResponse(
              responseCode = "302",
              description = "Settings updated successfully, redirecting to info endpoint to view current settings"
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Invalid settings format. Common causes: "
                + "invalid color format (must be 6 or 8 hex digits), "
                + "unknown visibility setting, malformed request parameters"
          ),
          @ApiResponse(
              responseCode = "401",
              description = "User not authenticated"
          ),
          @ApiResponse(
              responseCode = "403",
              description = "User does not have permission to modify settings"
          )
      })
  @Parameters({
    @Parameter(
        name = "reset",
        description = "If present, resets all settings to system defaults before applying other changes",
        in = ParameterIn.QUERY
    ),
    @Parameter(
        name = "visible",
        description = "Comma-separated list of visibility settings to enable (e.g., 'ADDED,DELETED,CHANGED')",
        in = ParameterIn.QUERY
    ),
    @Parameter(
        name = "invisible",
        description = "Comma-separated list of visibility settings to disable (e.g., 'MOVED,STYLE')",
        in = ParameterIn.QUERY
    ),
    @Parameter(
        name = "{colorSetting}",
        description = "Hex color value for specific color setting (e.g., 'ADDED=#FF0000'). ",
        in = ParameterIn.QUERY
    )
  })
  @SuppressFBWarnings(value = { "UNVALIDATED_REDIRECT"}, justification = "The redirect URL is created from internally known parameters without user interaction.")
  @Override
  public OutputElement buildOutput(
      @Parameter(description = "HTTP request containing settings parameters") @Nonnull HttpServletRequest request,
      @Parameter(description = "HTTP response for redirect") @Nonnull HttpServletResponse response,
      @Parameter(description = "Optional path parameters") @Nullable List<String> pathParameter,
      @Parameter(description = "Whether to run in preview mode") boolean preview
  ) throws IOException {
    MultiPartRequestParser multiPartRequestParser = new MultiPartRequestParser(request);
    GUID userID = UserManager.getInstance().getCurrentUserAccountID();
    // Without a current account there is no settings owner, so the request is answered as
    // forbidden before any settings object is created or saved.
    if (userID == null) {
      ResponseWriter.forbidden(response);
      return null;
    }
    UserSettingsImpl userSettings = new UserSettingsImpl(userID);
    // Only the presence of reset matters, and its value is ignored; it runs first so that the
    // visibility and color changes of the same request are applied on top of the reset values.
    if (multiPartRequestParser.getParameter("reset") != null) {
      userSettings.reset();
    }
    applyVisibility(multiPartRequestParser.getParameter("visible"), userSettings, true);
    // Invisible is applied after visible, so a name listed in both ends up disabled.
    applyVisibility(multiPartRequestParser.getParameter("invisible"), userSettings, false);
    // The available color settings are copied into a new list so the diff group types can be
    // appended, and the combined list decides which parameter names the loop below looks for.
    List<ColorSetting> colorSettings = new ArrayList<>(SettingUtil.getAvailableColorSetting());
    List<DiffGroup.GroupType> groupTypes = Arrays.stream(DiffGroup.GroupType.values()).toList();
    colorSettings.addAll(groupTypes);

    for (ColorSetting colorSetting : colorSettings) {
      // Each setting is read from a parameter named after its constant in lower case, so a
      // constant FOO is read from parameter foo; a missing or empty parameter leaves that color
      // unchanged.
      String parameter = multiPartRequestParser.getParameter(colorSetting.name().toLowerCase());
      if (parameter != null && !parameter.isEmpty()) {
        // Every '#' is removed before the length checks, so "#00FF00" is measured as the six
        // characters "00FF00", and a value of just "#" becomes empty and is reported as too short.
        parameter = parameter.replace("#", "");
        // Only lengths below six are rejected here: for example "FFF" has length 3, which is below
        // 7 and not 6, so it fails, while lengths 6 and 7 go on to the next check.
        if (parameter.length() < 7 && parameter.length() != 6) {
          String msg = ComparisonAPIPlugin.MSG.getMsg("error.setting.colortoshort", colorSetting.name());
          throw new ClientMessageException(ComparisonAPIPlugin.MSG.getMsg("error.setting.wrongcolorformat", msg));
        }
        // Together with the check above, lengths 6, 7 and 8 reach hexToColor, and 9 or more
        // characters are rejected.
        if (parameter.length() > 8) {
          String msg = ComparisonAPIPlugin.MSG.getMsg("error.setting.colortolong", colorSetting.name());
          throw new ClientMessageException(ComparisonAPIPlugin.MSG.getMsg("error.setting.wrongcolorformat", msg));
        }
        Color color = SettingUtil.hexToColor(parameter);
        if (color == null) {
          String msg = ComparisonAPIPlugin.MSG.getMsg("error.setting.colorinvalidcharacters", colorSetting.name());
          throw new ClientMessageException(ComparisonAPIPlugin.MSG.getMsg("error.setting.wrongcolorformat", msg));
        }
        // This branch is tested before the group type check, so the outline marker option is
        // stored only through SettingUtil and not through setColor.
        if (colorSetting == Settings.METAOPTION.ALLOUTLINEMARKER) {
          SettingUtil.setAllOutlineMarkerSetting(color, userSettings);
        } else if (colorSetting instanceof DiffGroup.GroupType groupType) {
          // a group color applies to every modification type of the group
          Modification.ModificationType[] modificationType = DiffConstants.getModificationType(groupType);
          for (Modification.ModificationType type : modificationType) {
            userSettings.setColor(color, type);
          }
        } else {
          userSettings.setColor(color, colorSetting);
        }
      }
    }
    // Saving happens once, after all parsing; if any color above throws a ClientMessageException,
    // the method leaves before this line and none of the reset, visibility or color changes of the
    // request are saved.
    userSettings.save();
    // The redirect goes to the info command, which returns the user's settings after the update.
    String redirectUrl = ComparisonUtils.createRedirectURL(request, "info");
    ResponseFormat format = ResponseFormat.fromRequest(request);
    // JSON needs no query parameter, while any other requested format is carried over as
    // ?format=<format> so the info response comes back in that format.
    if (!ResponseFormat.JSON.equals(format)) {
      redirectUrl += "?format=" + format;
    }
    response.sendRedirect(redirectUrl);
    // Null is returned because sendRedirect has already produced the response.
    return null;
  }

  /**
   * Splits the value on commas and matches each part, ignoring case, against both the available
   * visibility settings and the diff group types. Parts are not trimmed, so in "a, b" the part "
   * b" matches nothing. Parts that match no name are skipped without an error.
   */
  private void applyVisibility(@Nullable String visibleSettings, @Nonnull UserSettingsImpl userSettings, boolean enabled) {
    if (visibleSettings == null || visibleSettings.isEmpty()) {
      return;
    }
    String[] parts = visibleSettings.split(",");
    for (String part : parts) {
      for (VisibilitySetting visibilitySetting : SettingUtil.getAvailableVisibilitySetting()) {
        if (part.equalsIgnoreCase(visibilitySetting.name())) {
          userSettings.setEnabled(enabled, visibilitySetting);
        }
      }
      // A group type name switches every modification type of that group at once.
      for (DiffGroup.GroupType groupType : DiffGroup.GroupType.values()) {
        if (part.equalsIgnoreCase(groupType.name())) {
          Modification.ModificationType[] modificationType = DiffConstants.getModificationType(groupType);
          modificationType = DiffConstants.getModificationType(groupType);
          for (Modification.ModificationType type : modificationType) {
            userSettings.setEnabled(enabled, type);
          }
        }
      }
    }
  }

  @Override
  public String getHelpPageKey() {
    return "comparisonapi-setting";
  }
}
