package com.inet.plugin.webapi.api;

import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A part of the web API, registered by a plugin with <code>register( WebAPIExtension.class, extension )</code>. The web API
 * gives the requests of the path <code>/api/&lt;extension name&gt;/...</code> to the extension: the first path token after
 * the extension name selects a registered handler by its name; if no handler has that name the generic handler gets the
 * request with all path tokens, for example a GUID.
 */
public abstract class WebAPIExtension implements NamedExtension
{
    private final Map<String, RequestHandlerBase<?, ?>> handlers = new ConcurrentHashMap<>();

    private volatile RequestHandlerBase<?, ?> genericHandler;

    /**
     * Registers a handler for the requests whose first path token is one of its names. A handler registered later under
     * the same name replaces the earlier one.
     *
     * @param handler the handler
     */
    public void registerRequestHandler( @Nonnull RequestHandlerBase<?, ?> handler )
    {
        for( String name : handler.getNames() )
        {
            handlers.put( name, handler );
        }
    }

    /**
     * Sets the handler for the requests whose first path token names no registered handler.
     *
     * @param handler the handler, null for none
     */
    public void setGenericRequestHandler( @Nullable RequestHandlerBase<?, ?> handler )
    {
        genericHandler = handler;
    }

    /**
     * The permission that the current user needs for a request of this extension.
     *
     * @param request the request, can be null
     * @param pathTokens the path tokens after the extension name, can be null
     * @return the permission, null if no permission is needed
     */
    public abstract Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> pathTokens );

    /**
     * The key of the help page that describes this extension.
     *
     * @return the key, null if there is none
     */
    public String getHelpPageKey()
    {
        return null;
    }

    /**
     * The icon of the extension.
     *
     * @return the URL of the icon, null if there is none
     */
    public URL getIconURL()
    {
        return null;
    }

    /**
     * The name of the extension for the user.
     *
     * @return the name, by default the extension name
     */
    public String extensionDisplayName()
    {
        return getExtensionName();
    }

    /**
     * The description of the extension for the user.
     *
     * @return the description, null if there is none
     */
    public String extensionDescription()
    {
        return null;
    }

    /**
     * Answers a request of this extension: gives it to the handler, as a rendered view if a browser navigates to the URL
     * (a GET request that accepts HTML) and the handler doesn't send the response as it writes it.
     *
     * @param request the request
     * @param response the response
     * @param pathTokens the path tokens after the extension name
     * @throws IOException if reading or writing fails
     */
    public void handleRequest( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull List<String> pathTokens )
        throws IOException
    {
        RequestHandlerBase<?, ?> handler = pathTokens.isEmpty() ? null : handlers.get( pathTokens.get( 0 ) );
        List<String> tokens = pathTokens;
        if( handler != null )
        {
            tokens = pathTokens.subList( 1, pathTokens.size() );
        }
        else
        {
            handler = genericHandler;
        }
        if( handler == null )
        {
            ResponseWriter.notFound( response );
            return;
        }
        String accept = request.getHeader( "Accept" );
        boolean isRenderedView = "GET".equals( request.getMethod() ) && accept != null && accept.contains( "text/html" )
            && !Boolean.TRUE.equals( handler.coreServletHasToHandleRequest( request, tokens ) );
        handler.handleRequest( request, response, tokens, isRenderedView );
    }
}
