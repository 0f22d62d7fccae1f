package com.inet.pdfc.comparisonapi.server.data;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.utils.IoFunction;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for access of the ComparisonAPI Persistence
 */
public class PersistenceAccessHandler
{

  private String name;

  /**
   * Create a new Handler, the name is used to print methods names in the logger
   *
   * @param name of the handler which is used to describe it if available.
   */
  public PersistenceAccessHandler( String name )
  {
    this.name = name;
  }

  /**
   * Handles the conditional access of the {@link ComparePersistence}.
   *
   * @param request httpRequest
   * @param response httpResponse
   * @param guid of the {@link ComparePersistence}
   * @param pathToken future use
   * @param isRenderedView future use
   * @param handler for the proper output handling after access conditions have been handled
   * @return the written {@link OutputElement} of the handler, or null if the persistence was not found
   * @throws IOException thrown from the {@link OutputElement}s routine which used to write to the response.
   */
  public OutputElement handleAccess( @Nonnull HttpServletRequest request,
                                     @Nonnull HttpServletResponse response,
                                     @Nullable GUID guid, @Nullable List<String> pathToken,
                                     boolean isRenderedView,
                                     IoFunction<ComparePersistence, OutputElement> handler ) throws IOException
  {
    final OutputElement ele;
    // A null or unknown GUID gives a null persistence and so a 404.
    final ComparePersistence pers = ComparisonUtils.getPersistence2( guid );

    if( pers == null )
    {
      // persistence has not been found. Therefore write not found back
      ResponseWriter.notFound( response );
      return null;
    }
    final UserAccount account = UserManager.getInstance().getCurrentUserAccount();

    // check permission
    if( pers.getPublicationMode() == ComparePersistence.PUBLICATION_MODE.none
        && !Objects.equals( pers.getOwnerID(), account.getID() ) )
    {
      // permissions are violated. Deny the action
      ComparisonAPIPlugin.LOGGER.debug( account.getID() + " tried to access the ComparisonAPI with GUID " + pers.getGUID() );
      // The forbidden status is written before the exception so the client gets a 403 even if the
      // exception is handled upstream.
      ResponseWriter.forbidden( response );
      throw new AccessForbiddenException();
    }
    // A failed comparison answers 404 plus its error message for every handler except "delete", so
    // failed results can still be removed.
    if( pers.getCompareState().getState() == State.ERROR && !"delete".equals( name ) ) // error is allowed on delete
    {
      // the persistence has an error.
      final CompareState state = pers.getCompareState();

      ComparisonAPIPlugin.LOGGER.error( state.getError().getStack() );
      // respond with not found
      ResponseWriter.notFound( response );
      throw new ClientMessageException( state.getError().getMessage() );
    }
    ComparisonAPIPlugin.LOGGER.debug( "Handler with GUID = " + guid + ":\t" + this.name );

    // work the handler
    ele = handler.accept( pers );

    // The output is written here, so the calling handlers must not write it again.
    return OutputRequestHandler.writeOutput( request, response, ele );
  }
}
