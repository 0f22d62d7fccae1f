package com.inet.pdfc.comparisonapi.server.data;

import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.ResponseFormat;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.server.TrialLicenseClientLimitChecker;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Base class of a response handler for actions.
 */
public abstract class OutputRequestHandler extends RequestHandlerBase<Void, OutputElement>
{

  /**
   * Creates a new request handler.
   *
   * @param names names of the handler
   */
  public OutputRequestHandler( String... names )
  {
    super( names );
  }

  /**
   * Builds the element to send; a null result writes nothing to the response.
   */
  public abstract OutputElement buildOutput( @Nonnull HttpServletRequest request,
                                             @Nonnull HttpServletResponse response,
                                             @Nullable List<String> pathToken,
                                             boolean isRenderedView ) throws IOException;

  /**
   * Process the request and build the output element.
   *
   * @param request the request
   * @param response the response
   * @param inputObject the parsed input object, could be null
   * @param pathToken the path token, could be null
   * @param isRenderedView if this handler was called from rendered view
   * @return the created output element
   * @throws IOException if response can not be send to client
   */
  public final OutputElement processRequest( @Nonnull HttpServletRequest request,
                                             @Nonnull HttpServletResponse response,
                                             @Nullable Void inputObject,
                                             @Nullable List<String> pathToken,
                                             boolean isRenderedView ) throws IOException
  {
    ComparisonAPIPlugin.LOGGER.debug( "Handler: " + getName() );

    try
    {
      // The trial client limit is checked per remote address before any output is built; exceeding
      // it is reported to the client as a message.
      TrialLicenseClientLimitChecker.throwIfExceedsClientLimit( request.getRemoteAddr() );
    }
    catch( PdfcException e )
    {
      ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " trial license client limited exceeded " );
      throw new ClientMessageException( e.getMessage() );
    }

    final OutputElement element = buildOutput( request, response, pathToken, isRenderedView );
    writeOutput( request, response, element );
    return element;
  }

  /**
   * Writes the element into the response.
   *
   * @param request the request
   * @param response the rsponse to write the element
   * @param element the element to write
   * @return the written element, or null if the element was null
   * @throws IOException if the element can not be written
   */
  @SuppressFBWarnings(value = "SERVLET_CONTENT_TYPE", justification = "Content-Type has to match format defined by the user. Otherwise the response will be delivered in a different output format.")
  protected static OutputElement writeOutput( @Nonnull HttpServletRequest request,
                                              @Nonnull HttpServletResponse response,
                                              @Nullable OutputElement element ) throws IOException
  {
    if( element == null )
    {
      return null;
    }

    // JSON is written if the requested format is JSON or the request content type is exactly
    // "application/json; charset=utf-8", ignoring case; otherwise HTML.
    if( ResponseFormat.fromRequest( request ).equals( ResponseFormat.JSON )
        || "application/json; charset=utf-8".equalsIgnoreCase( request.getContentType() ) )
    {
      ResponseWriter.json( response, element );
    }
    else
    {
      ResponseWriter.html( response, element.toHTML() );
    }
    return element;
  }

  @Override
  public boolean shouldSendJsonResponse()
  {
    // Output is written by writeOutput itself, so the framework must not also send a JSON
    // response.
    return false;
  }

  @Override
  public Object handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Object inputObject,
                        @Nullable List pathTokens, boolean isRenderedView ) throws IOException
  {
    // The input object is always treated as Void; handlers of this type take no parsed body.
    return processRequest( request, response, (Void)inputObject, pathTokens, isRenderedView );
  }
}
