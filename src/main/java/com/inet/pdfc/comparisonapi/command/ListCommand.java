package com.inet.pdfc.comparisonapi.command;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.model.ComparisonGUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputElementList;
import com.inet.pdfc.comparisonapi.server.data.OutputRequestHandler;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.api.user.UserAccount;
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
 * List command. List all available comparisonIDs of this user accsesible by
 * this user account.
 *
 * @see OutputRequestHandler
 */
@Tag(name = "PDF Comparison", description = "Operations for managing PDF comparisons")
public class ListCommand extends OutputRequestHandler {

  /**
   * Create a new list command instance.
   */
  public ListCommand() {
    // The name given to the superclass is the command name this handler is registered under.
    super( "list" );
  }

  @Operation(
      summary = "List all comparisons",
      description = "Returns a list of all comparison GUIDs for the current user. "
          + "The list includes both completed and in-progress comparisons. "
          + "Each GUID can be used with other endpoints to retrieve comparison "
          + "results or status. "
          + "Results are returned in no specific order and may change between "
          + "requests.",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "List of comparison GUIDs retrieved successfully. "
                  + "An empty list indicates no comparisons exist for the user. "
                  + "Each GUID represents a unique comparison that can be queried "
                  + "for details.",
              content = @Content(
                  schema = @Schema(
                      implementation = OutputElementList.class,
                      description = "Array of comparison GUIDs",
                      subTypes = {ComparisonGUID.class}
                  )
              )
          ),
          @ApiResponse(
              responseCode = "401",
              description = "User not authenticated"
          ),
          @ApiResponse(
              responseCode = "403",
              description = "User does not have permission to list comparisons"
          )
      })
  @Override
  public OutputElement buildOutput(
      @Parameter(description = "HTTP request") @Nonnull HttpServletRequest request,
      @Parameter(description = "HTTP response") @Nonnull HttpServletResponse response,
      @Parameter(description = "Optional path parameters") @Nullable List<String> pathParameter,
      @Parameter(description = "Whether to run in preview mode") boolean preview
  ) throws IOException {
    // The list starts empty and stays empty when the user has no comparisons, which the API
    // documents as a valid result rather than an error.
    OutputElementList<ComparisonGUID> data = new OutputElementList<>();
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    if (userAccount == null) {
      ResponseWriter.forbidden(response);
      return null;
    }
    PersistenceFactory persistenceFactory = ComparisonUtils.getPersistenceFactory();
    // The null second argument is passed as given and applies no extra restriction at this call
    // site. The lookup uses the ID of the current account, so a request only ever sees that user's
    // comparison IDs.
    List<GUID> list = ComparisonUtils.getUserPersistenceManager().getComparisonIDsForUser(
        userAccount.getID(), null);
    // The stored ID list can name comparisons whose data is already gone. Each ID is checked
    // against the persistence factory so that callers never receive a GUID that the other
    // endpoints cannot open.
    for (GUID guid : list) {
      // only list comparisons that still have a persistence
      if (persistenceFactory.getPersistence(guid) != null) {
        // The GUID is sent as its string form, which is the form the other endpoints take as a
        // path parameter.
        data.add(new ComparisonGUID(guid.toString()));
      }
    }
    // Order follows the user persistence lookup and is not sorted here, which is why the API
    // promises no particular order.
    return data;
  }

  @Override
  public String getHelpPageKey() {
    // This key must stay in step with the help page registered for the list command.
    return "comparisonapi-list";
  }
}
