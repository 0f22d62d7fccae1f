package com.inet.plugin.webapi.api.handler;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A handler whose first path token is a {@link GUID}, for example the generic handler of an extension that answers
 * <code>/api/datasources/&lt;GUID&gt;</code>. A token after the GUID that names a handler registered at this handler gives
 * the request to that handler, with the GUID as its parent token, for example <code>/api/datasources/&lt;GUID&gt;/validate</code>.
 * Registered below another handler that reads a GUID, this handler gets that GUID and the path tokens after its name.
 *
 * @param <INPUT> the type of the input, see {@link RequestHandlerBase}
 * @param <OUTPUT> the type of the answer
 */
public abstract class RequestHandlerWithGUIDPathToken<INPUT, OUTPUT> extends RequestHandlerBase<INPUT, OUTPUT>
{
    private final Map<String, RequestHandlerBase<?, ?>> handlers = new ConcurrentHashMap<>();

    /**
     * Creates a handler.
     *
     * @param names the names of the handler, the first is its name
     */
    public RequestHandlerWithGUIDPathToken( String... names )
    {
        super( names );
    }

    /**
     * Registers a handler for the requests whose token after the GUID is one of its names.
     *
     * @param handler the handler, it gets the GUID as parent token
     */
    public void registerRequestHandler( @Nonnull RequestHandlerBase<?, ?> handler )
    {
        for( String name : handler.getNames() )
        {
            handlers.put( name, handler );
        }
    }

    /**
     * Answers the request for a GUID without further path tokens. Without an own answer the path is not found.
     *
     * @param request the request
     * @param response the response
     * @param input the input, always null, see {@link RequestHandlerBase}
     * @param guid the GUID of the path
     * @param isRenderedView true if the answer is shown in a browser, see {@link RequestHandlerBase}
     * @return the answer, null if the handler has written the response
     * @throws IOException if reading or writing fails
     */
    public OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT input, GUID guid,
                          boolean isRenderedView ) throws IOException
    {
        ResponseWriter.notFound( response );
        return null;
    }

    /**
     * Answers the request for a GUID and the path tokens after it that name no registered handler. Without further tokens
     * this is {@link #handle(HttpServletRequest, HttpServletResponse, Object, GUID, boolean)}, otherwise the path is not
     * found.
     *
     * @param request the request
     * @param response the response
     * @param input the input, always null, see {@link RequestHandlerBase}
     * @param guid the GUID of the path
     * @param pathTokens the path tokens after the GUID, or after the name of this handler below a parent
     * @param isRenderedView true if the answer is shown in a browser, see {@link RequestHandlerBase}
     * @return the answer, null if the handler has written the response
     * @throws IOException if reading or writing fails
     */
    public OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable INPUT input, GUID guid,
                          @Nonnull List<String> pathTokens, boolean isRenderedView ) throws IOException
    {
        if( !pathTokens.isEmpty() )
        {
            ResponseWriter.notFound( response );
            return null;
        }
        return handle( request, response, input, guid, isRenderedView );
    }

    /**
     * Answers the request with the path tokens after the name of the handler, the first of them the GUID.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public OUTPUT handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Object input,
                          @Nonnull List<String> pathTokens, boolean isRenderedView ) throws IOException
    {
        GUID guid = guid( pathTokens );
        if( guid == null )
        {
            ResponseWriter.notFound( response );
            return null;
        }
        return handle( request, response, (INPUT)input, guid, pathTokens.subList( 1, pathTokens.size() ), isRenderedView );
    }

    /**
     * Whether the response of a request for a GUID must be sent as the handler writes it, see
     * {@link RequestHandlerBase#coreServletHasToHandleRequest(HttpServletRequest, List)}.
     *
     * @param request the request
     * @param guid the GUID of the path
     * @param pathTokens the path tokens after the GUID
     * @return true if the handler sends the response as it is, false if not, null to let the web API decide
     */
    public Boolean coreServletHasToHandleRequest( HttpServletRequest request, GUID guid, List<String> pathTokens )
    {
        return null;
    }

    /**
     * Asks the registered handler that gets the request, or
     * {@link #coreServletHasToHandleRequest(HttpServletRequest, GUID, List)}.
     */
    @Override
    public Boolean coreServletHasToHandleRequest( HttpServletRequest request, List<String> pathTokens )
    {
        GUID guid = guid( pathTokens );
        if( guid == null )
        {
            return null;
        }
        RequestHandlerBase<?, ?> handler = pathTokens.size() > 1 ? handlers.get( pathTokens.get( 1 ) ) : null;
        if( handler != null )
        {
            return handler.coreServletHasToHandleChildRequest( request, guid, pathTokens.subList( 2, pathTokens.size() ) );
        }
        return coreServletHasToHandleRequest( request, guid, pathTokens.subList( 1, pathTokens.size() ) );
    }

    /**
     * Gives the request to the registered handler named by the token after the GUID, if there is one.
     */
    @Override
    public void handleRequest( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull List<String> pathTokens,
                               boolean isRenderedView ) throws IOException
    {
        GUID guid = guid( pathTokens );
        RequestHandlerBase<?, ?> handler = guid != null && pathTokens.size() > 1 ? handlers.get( pathTokens.get( 1 ) ) : null;
        if( handler != null )
        {
            handler.handleChildRequest( request, response, guid, pathTokens.subList( 2, pathTokens.size() ), isRenderedView );
        }
        else
        {
            super.handleRequest( request, response, pathTokens, isRenderedView );
        }
    }

    /**
     * Below a parent handler that has read a GUID: answers with that GUID.
     */
    @Override
    void handleChildRequest( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Object parentToken,
                             @Nonnull List<String> pathTokens, boolean isRenderedView ) throws IOException
    {
        if( !(parentToken instanceof GUID) )
        {
            ResponseWriter.notFound( response );
            return;
        }
        sendAnswer( response, handle( request, response, null, (GUID)parentToken, pathTokens, isRenderedView ), isRenderedView );
    }

    /**
     * Below a parent handler that has read a GUID: asks with that GUID.
     */
    @Override
    Boolean coreServletHasToHandleChildRequest( HttpServletRequest request, @Nonnull Object parentToken, List<String> pathTokens )
    {
        return parentToken instanceof GUID ? coreServletHasToHandleRequest( request, (GUID)parentToken, pathTokens ) : null;
    }

    /**
     * Reads the GUID of the first path token.
     *
     * @param pathTokens the path tokens
     * @return the GUID, null if there is no token or it is no GUID
     */
    @Nullable
    private static GUID guid( @Nonnull List<String> pathTokens )
    {
        if( pathTokens.isEmpty() )
        {
            return null;
        }
        try
        {
            return GUID.valueOf( pathTokens.get( 0 ) );
        }
        catch( IllegalArgumentException e )
        {
            return null;
        }
    }
}
