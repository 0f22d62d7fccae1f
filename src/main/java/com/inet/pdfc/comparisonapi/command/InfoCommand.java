/*
 * Answers the info request with a summary of the current user. The account ID is looked up once
 * and used for three things: reading the comparison contingent from the user persistence manager,
 * counting the stored profiles, and opening the user's settings. The three are bundled into one
 * Info element that goes back to the base handler for output.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.model.Info;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.server.data.OutputRequestHandler;
import com.inet.pdfc.persistence.UserSettingsImpl;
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
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Command for retrieving user-specific information including contingent and profiles.
 * This endpoint provides information about the user's available comparison quota and configured profiles.
 *
 * @see Info
 */
@Tag(name = "PDF Comparison", description = "Operations for retrieving user information")
public class InfoCommand extends OutputRequestHandler {

  /**
   * Create a new info command instance.
   */
  public InfoCommand() {
    // Passes the command name "info" to the base handler; SettingsCommand builds its redirect URL
    // from this same name, so the two must change together.
    super("info");
  }

  @Operation(
      summary = "Get user information",
      description = "Retrieves current user's information including quotas and settings",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "User information retrieved successfully",
              content = @Content(schema = @Schema(implementation = Info.class))
          ),
          @ApiResponse(
              responseCode = "401",
              description = "User not authorized"
          ),
          @ApiResponse(
              responseCode = "403",
              description = "User does not have permissions to view info"
          )
      }
  )
  @Override
  public OutputElement buildOutput(
      @Parameter(description = "HTTP request") @Nonnull HttpServletRequest request,
      @Parameter(description = "HTTP response") @Nonnull HttpServletResponse response,
      @Parameter(description = "Optional path parameters") @Nullable List<String> pathParameter,
      @Parameter(description = "Whether to run in preview mode") boolean preview
  ) throws IOException {
    final GUID userID = UserManager.getInstance().getCurrentUserAccountID();
    // Only the number of profiles is reported here, while the full profile list is served by
    // ProfilesCommand.
    final int profileCount = ComparisonUtils.getProfilePersistenceManager().getAllProfiles(userID).size();
    // The contingent is read and the settings object is created on each request from the same user
    // ID, and nothing is cached in the command.
    return new Info(ComparisonUtils.getUserPersistenceManager().getUserContingent(userID), profileCount,
        new UserSettingsImpl(userID));
  }

  @Override
  public String getHelpPageKey() {
    return "comparisonapi-info";
  }
}
