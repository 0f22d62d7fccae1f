/*
 * Lists the comparison profiles stored for the current user. buildOutput takes the request's
 * locale and hands it to getProfiles. getProfiles fetches the persisted profiles of the current
 * account from the profile persistence manager and wraps each one in a Profile element built for
 * that locale. The elements are returned inside one OutputElementList, and the command keeps no
 * state between requests.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputElementList;
import com.inet.pdfc.comparisonapi.model.Profile;
import com.inet.pdfc.comparisonapi.server.data.OutputRequestHandler;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Command to list all available comparison profiles.
 * Returns a list of all configured profiles that can be used for PDF comparisons,
 * including their settings and descriptions localized to the request's locale.
 *
 * @see Profile
 * @see OutputElementList
 */
@Tag(name = "PDF Comparison", description = "Operations for managing comparison profiles")
public class ProfilesCommand extends OutputRequestHandler {

  /**
   * Create a new profiles command instance.
   */
  public ProfilesCommand() {
    // Passes "profiles" as this command's name to the base handler, the same way InfoCommand
    // passes "info".
    super("profiles");
  }

  @Operation(
      summary = "List all comparison profiles",
      description = "Returns a list of all available comparison profiles for the current user. "
          + "Profiles define settings and rules for how PDFs should be compared, "
          + "including visibility settings, color configurations, and comparison rules. "
          + "The response is localized based on the request's locale. Profiles can be "
          + "referenced by ID when initiating new comparisons.",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "List of comparison profiles retrieved successfully. "
                  + "An empty list indicates no profiles are configured. "
                  + "Each profile contains settings that can be applied to new "
                  + "comparisons.",
              content = @Content(
                  schema = @Schema(
                      implementation = OutputElementList.class,
                      description = "Array of comparison profiles with localized descriptions",
                      subTypes = {Profile.class}
                  )
              )
          ),
          @ApiResponse(
              responseCode = "401",
              description = "User not authenticated"
          ),
          @ApiResponse(
              responseCode = "403",
              description = "User does not have permission to access profiles"
          )
      })
  @Override
  public OutputElement buildOutput(
      @Parameter(description = "HTTP request containing locale information") @Nonnull HttpServletRequest request,
      @Parameter(description = "HTTP response") @Nonnull HttpServletResponse response,
      @Parameter(description = "Optional path parameters") @Nullable List<String> pathParameter,
      @Parameter(description = "Whether to run in preview mode") boolean preview
  ) throws IOException {
    // Under the servlet API, getLocale returns the preferred locale from the Accept-Language
    // header, or the server's default locale when the header is missing, so a locale is available
    // for localizing the profiles either way.
    Locale locale = request.getLocale();
    // With no stored profiles the list is empty, which is still returned as a normal result.
    return new OutputElementList<>(getProfiles(locale));
  }

  /**
   * Builds one Profile per persisted profile, in the order the persistence manager returns them,
   * into an ArrayList typed as OutputElement rather than Profile.
   */
  private List<OutputElement> getProfiles(Locale locale) throws IOException {
    List<OutputElement> result = new ArrayList<>();
    // The current account ID is looked up here rather than passed in, so the list follows the user
    // of the running request.
    result.addAll(ComparisonUtils.getProfilePersistenceManager().getAllProfiles(UserManager.getInstance().getCurrentUserAccountID())
        .stream().map(persistence -> {
          // Each Profile is given the request locale together with its persisted data.
          return new Profile(persistence, locale);
        }).collect(Collectors.toList()));
    return result;
  }

  @Override
  public String getHelpPageKey() {
    return "comparisonapi-profiles";
  }
}
