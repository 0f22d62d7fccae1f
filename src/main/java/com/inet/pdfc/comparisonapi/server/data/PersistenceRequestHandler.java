package com.inet.pdfc.comparisonapi.server.data;

import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.TrialLicenseClientLimitChecker;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class of a request handler of a persistence action.
 */
public abstract class PersistenceRequestHandler extends RequestHandlerWithGUIDPathToken<Void, OutputElement>
{

  /**
   * Create a new request handler for {@link ComparePersistence}
   *
   * @param names names of the handlers
   */
  public PersistenceRequestHandler( String... names )
  {
    super( names );
  }

  /**
   * Handle the request and responds a {@link OutputElement} to the client. Will be only called if the {@link ComparePersistence} exists.
   *
   * @param request httpRequest
   * @param response httpResponse
   * @param persistence {@link ComparePersistence} which holds result
   * @param guid of the {@link ComparePersistence}
   * @param pathToken the rest path after the command name
   * @param isRenderedView if this handler was called from rendered view
   * @return the {@link OutputElement} to respond to the client
   * @throws IOException if the response cannot be written
   */
  public abstract OutputElement handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                        @Nullable ComparePersistence persistence, @Nullable GUID guid,
                                        @Nullable List<String> pathToken, boolean isRenderedView ) throws IOException;

  /**
   * Process the request and build the output element of access the {@link ComparePersistence} with the given guid.
   *
   * @param request the request
   * @param response the response
   * @param inputObject the parsed input object, could be null
   * @param guid the guid which should be of the {@link ComparePersistence}
   * @param pathToken the path token, could be null
   * @param isRenderedView if this handler was called from rendered view
   * @return the created output element, or null if the persistence was not found
   * @throws IOException if response can not be send to client
   */
  @Override
  public OutputElement handle( final HttpServletRequest request, final HttpServletResponse response,
                               final Void inputObject,
                               final GUID guid,
                               final List<String> pathToken,
                               final boolean isRenderedView ) throws IOException
  {
    final PersistenceAccessHandler persistenceAccessHandler;

    ComparisonAPIPlugin.LOGGER.debug( "Handler: " + getName() );

    try
    {
      // Same trial client limit check as for output handlers, done before the persistence is
      // looked up.
      TrialLicenseClientLimitChecker.throwIfExceedsClientLimit( request.getRemoteAddr() );
    }
    catch( PdfcException e )
    {
      ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " trial license client limited exceeded " );
      throw new ClientMessageException( e.getMessage() );
    }

    // The handler name is passed on because the access check allows errored persistences only for
    // "delete".
    persistenceAccessHandler = new PersistenceAccessHandler( getName() );

    // The abstract handle is called only after the persistence was found and access was granted.
    return persistenceAccessHandler.handleAccess( request, response, guid, pathToken, isRenderedView,
                                                  p -> handle( request, response, p, guid, pathToken, isRenderedView ) );
  }

  @Override
  public boolean shouldSendJsonResponse()
  {
    // The response is already written by the access handler, so no JSON response is sent by the
    // framework.
    return false;
  }
}
