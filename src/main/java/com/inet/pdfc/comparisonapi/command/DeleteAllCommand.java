/*
 * Handles the "deleteall" API path: an administrator removes every comparison listed for their own
 * user ID. It first checks administrator rights and a current user, then collects that user's
 * comparison IDs and wraps them as ComparisonGUID output entries. Outside preview mode each listed
 * comparison is removed through the persistence factory. In both modes the same ID list is
 * returned, so a preview shows exactly what a real call would delete.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.model.ComparisonGUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputElementList;
import com.inet.pdfc.comparisonapi.server.data.OutputRequestHandler;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ResponseWriter;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Tag(name = "PDF Comparison", description = "Operations for managing comparisons")
public class DeleteAllCommand extends OutputRequestHandler
{
    /**
     * Create instance for api path deleteall
     */
    public DeleteAllCommand()
    {
        // Registers the path segment that routes requests to this handler.
        super( "deleteall" );
    }

    @Operation(summary = "Delete all comparisons", description = "Deletes all comparisons for the current user. Requires administrator permissions to delete all comparisons.",
    responses = { @ApiResponse(responseCode = "200", description = "All comparisons deleted successfully", content = @Content(schema = @Schema(implementation = OutputElementList.class))),
                  @ApiResponse(responseCode = "401", description = "User not authorized"),
                  @ApiResponse(responseCode = "403", description = "User does not have administrator permissions")})
    @Override
    public OutputElement buildOutput( @Parameter(description = "HTTP request") @Nonnull HttpServletRequest request,
                                      @Parameter(description = "HTTP response") @Nonnull HttpServletResponse response,
                                      @Parameter(description = "Optional path parameters") @Nullable List<String> pathElements,
                                      @Parameter(description = "Whether to run in preview mode") boolean isPreview )
                                                                                                                    throws IOException
    {
        // The administrator check runs before anything is read or removed, so a non-administrator
        // gets an AccessDeniedException and nothing is deleted.
        if( !SystemPermissionChecker.isAdministrator() )
        {
            throw new AccessDeniedException( ComparisonAPIPlugin.MSG.getMsg( "error.delelteAll.permissions" ) );
        }

        UserPersistenceManager userPersistenceManager = ComparisonUtils.getUserPersistenceManager();
        PersistenceFactory persistenceFactory = ComparisonUtils.getPersistenceFactory();
        // Without a current user ID there is nothing to select by, so the response is set to
        // forbidden and null is returned.
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        if( userId == null )
        {
            ResponseWriter.forbidden( response );
            return null;
        }
        // Only comparisons recorded for this user ID are collected; other users' comparisons are
        // not part of the list.
        List<GUID> userComparisonIDs = userPersistenceManager.getComparisonIDsForUser( userId, null );

        List<ComparisonGUID> ids = new ArrayList<>();
        // Each GUID is wrapped for output; the same wrapped list drives both the deletion and the
        // response.
        for( GUID id : userComparisonIDs )
        {
            ids.add( new ComparisonGUID( id.toString() ) );
        }
        // Preview mode skips removal but still returns the full list of IDs that would be deleted.
        if( !isPreview )
        {
            for( ComparisonGUID id : ids )
            {
                // Each ID is turned back into a GUID from its HTML form and removed with the flag
                // true, unlike the quota cleanup in the compare command, which passes false.
                persistenceFactory.remove( GUID.valueOf( id.toHTML() ), true );
            }
        }
        // The returned list holds every collected ID, whether or not removal ran.
        return new OutputElementList<>( ids );
    }

    @Override
    public boolean shouldSendJsonResponse()
    {
        // Returns false to the base handler's JSON-response check, unlike handlers that keep the
        // default.
        return false;
    }

    @Override
    public String getHelpPageKey()
    {
        // Ties this command to its entry in the help system.
        return "comparisonapi-deleteall";
    }
}
