package com.inet.plugin.webapi.api.handler;

import com.inet.lib.json.Json;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A handler of a {@link WebAPIExtension}. The extension gives a request to the handler whose name is the first path token
 * after the name of the extension, for example <code>/api/comparison/list</code> to the handler "list" of the extension
 * "comparison"; the handler gets the path tokens after its name. What the handler returns is sent to the client as JSON, or
 * as an HTML page with that JSON in a rendered view, unless {@link #shouldSendJsonResponse()} is false because the handler
 * writes the response itself.
 * <p>
 * A rendered view is a request of a browser that navigates to the URL of the API (a GET request that accepts HTML). A
 * handler must not change data in a rendered view.
 *
 * @param <INPUT> the type of the input of the handler; the web API reads no request body for a handler, a handler reads its
 *            request itself, so the input is always null (<code>Void</code>)
 * @param <OUTPUT> the type of the answer of the subclasses that narrow {@link #handle}
 */
public abstract class RequestHandlerBase<INPUT, OUTPUT>
{
    private final List<String> names;

    /**
     * Creates a handler.
     *
     * @param names the path tokens under which the handler is reached, the first is its name
     */
    protected RequestHandlerBase( String... names )
    {
        this.names = Collections.unmodifiableList( Arrays.asList( names ) );
    }

    /**
     * The name of the handler.
     *
     * @return the first path token under which the handler is reached, null if it has none
     */
    public String getName()
    {
        return names.isEmpty() ? null : names.get( 0 );
    }

    /**
     * The path tokens under which the handler is reached.
     *
     * @return the names
     */
    @Nonnull
    public List<String> getNames()
    {
        return names;
    }

    /**
     * The key of the help page that describes this handler.
     *
     * @return the key, null if there is none
     */
    public String getHelpPageKey()
    {
        return null;
    }

    /**
     * Whether the web API sends the answer of {@link #handle(HttpServletRequest, HttpServletResponse, Object, List, boolean)}
     * to the client. A handler that writes the response itself returns false.
     *
     * @return true to send the answer as JSON
     */
    public boolean shouldSendJsonResponse()
    {
        return true;
    }

    /**
     * Whether the response of a request must be sent as the handler writes it, for example a download or a redirect. Such a
     * request is never a rendered view.
     *
     * @param request the request
     * @param pathTokens the path tokens after the name of the handler
     * @return true if the handler sends the response as it is, false if not, null to let the web API decide
     */
    public Boolean coreServletHasToHandleRequest( HttpServletRequest request, List<String> pathTokens )
    {
        return null;
    }

    /**
     * Answers a request.
     *
     * @param request the request
     * @param response the response
     * @param input the input, always null, see the class description
     * @param pathTokens the path tokens after the name of the handler
     * @param isRenderedView true if the answer is shown in a browser, see the class description
     * @return the answer, null if the handler has written the response
     * @throws IOException if reading or writing fails
     */
    public abstract Object handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Object input,
                                   @Nonnull List<String> pathTokens, boolean isRenderedView ) throws IOException;

    /**
     * Answers a request and sends the answer.
     *
     * @param request the request
     * @param response the response
     * @param pathTokens the path tokens after the name of the handler
     * @param isRenderedView true if the answer is shown in a browser, see the class description
     * @throws IOException if reading or writing fails
     */
    public void handleRequest( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull List<String> pathTokens,
                               boolean isRenderedView ) throws IOException
    {
        sendAnswer( response, handle( request, response, null, pathTokens, isRenderedView ), isRenderedView );
    }

    /**
     * Answers a request for which a parent handler has read a path token, for example a GUID, followed by the name of this
     * handler. A handler that needs no parent token answers like {@link #handleRequest}.
     *
     * @param request the request
     * @param response the response
     * @param parentToken the value of the path token read by the parent handler
     * @param pathTokens the path tokens after the name of the handler
     * @param isRenderedView true if the answer is shown in a browser
     * @throws IOException if reading or writing fails
     */
    void handleChildRequest( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Object parentToken,
                             @Nonnull List<String> pathTokens, boolean isRenderedView ) throws IOException
    {
        handleRequest( request, response, pathTokens, isRenderedView );
    }

    /**
     * {@link #coreServletHasToHandleRequest(HttpServletRequest, List)} for a request that a parent handler gives to this
     * handler, see {@link #handleChildRequest}.
     *
     * @param request the request
     * @param parentToken the value of the path token read by the parent handler
     * @param pathTokens the path tokens after the name of the handler
     * @return true if the handler sends the response as it is, false if not, null to let the web API decide
     */
    Boolean coreServletHasToHandleChildRequest( HttpServletRequest request, @Nonnull Object parentToken, List<String> pathTokens )
    {
        return coreServletHasToHandleRequest( request, pathTokens );
    }

    /**
     * Sends the answer of the handler, if {@link #shouldSendJsonResponse()}.
     *
     * @param response the response
     * @param answer the answer, null sends nothing
     * @param isRenderedView true to send an HTML page that shows the JSON
     * @throws IOException if writing fails
     */
    void sendAnswer( @Nonnull HttpServletResponse response, @Nullable Object answer, boolean isRenderedView ) throws IOException
    {
        if( answer == null || !shouldSendJsonResponse() )
        {
            return;
        }
        if( !isRenderedView )
        {
            ResponseWriter.json( response, answer );
            return;
        }
        String json = new Json().toJson( answer ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
        ResponseWriter.html( response, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + getName() + "</title></head><body><pre>"
            + json + "</pre></body></html>" );
    }
}
