package com.inet.shared.servlet;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.EncodingFunctions;
import com.inet.remote.gui.angular.JakartaServletBridge;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Wrapper class for the original {@link HttpServletRequest} object which allows to access proxy data from the original
 * request independent of the reverse proxy used to access the application.
 */
@InternalApi
public class ProxyHttpServletRequest extends HttpServletRequestWrapper
{

    private String cachedRequestUri;

    private HttpSession session;

    ProxyHttpServletRequest( HttpServletRequest request )
    {
        super( request );
    }

    /**
     * Prevents duplicated wrapping of {@link HttpServletRequest} objects.
     * 
     * @param request original request
     * @return wrapped Object
     */
    public static ProxyHttpServletRequest wrapRequestIfNeeded( HttpServletRequest request )
    {
        if( request instanceof ProxyHttpServletRequest )
        {
            return (ProxyHttpServletRequest)request;
        }
        return new ProxyHttpServletRequest( request );
    }

    /**
     * Overwrite default implementation to get the correct request-uri when accessed behind a reverse proxy.
     */
    @Override
    public String getRequestURI()
    {
        if( cachedRequestUri == null )
        {
            cachedRequestUri = buildRequestUri();
        }
        return cachedRequestUri;
    }

    @Nonnull
    private String buildRequestUri()
    {
        String contextParam = this.getParameter( "context" );
        String req_context = getProxyContext( this );
        if( contextParam != null && req_context != null )
        {
            if( contextParam.length() > 0 && !contextParam.startsWith( "/" ) )
            {
                contextParam = "/" + contextParam;
            }
            return req_context + EncodingFunctions.encodeUrlPath( contextParam );
        }
        else if( req_context != null )
        {
            // the request URI may contain the context path in encoded form
            String contextPath = super.getContextPath();
            String requestURI = super.getRequestURI();
            if( !requestURI.startsWith( contextPath ) )
            {
                contextPath = EncodingFunctions.encodeUrlPath( contextPath );
            }
            return req_context + requestURI.substring( contextPath.length() );
        }
        return super.getRequestURI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContextPath()
    {
        String req_context = getProxyContext( this );
        if( req_context == null )
        {
            return super.getContextPath();
        }
        return req_context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer getRequestURL()
    {
        StringBuffer requestURL = getHttpServerPort( this );
        requestURL.append( getRequestURI() );
        return requestURL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeader( String name )
    {
        if( name.equalsIgnoreCase( "host" ) )
        {
            String req_port = getParameter( "http_server_port" );
            if( req_port != null )
            {
                int ip = req_port.indexOf( "://" );
                if( ip > 0 )
                {

                    return req_port.substring( ip + 3 );
                }
            }
        }
        return super.getHeader( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSecure()
    {
        StringBuffer url = getHttpServerPort( this );
        return url.toString().startsWith( "https:" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpSession getSession()
    {
        if( session != null )
            return session;
        return super.getSession();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpSession getSession( boolean create )
    {
        if( session != null )
            return session;
        return super.getSession( create );
    }

    /**
     * If the bottom HttpServletRequest is a proxy the session will be set
     *
     * @param request The request to set the session
     * @param session the session to set
     */
    public static void setSession( ServletRequest request, HttpSession session )
    {
        while (request instanceof HttpServletRequestWrapper)
        {
            if (request instanceof ProxyHttpServletRequest)
            {
                ProxyHttpServletRequest proxyHttpServletRequest = (ProxyHttpServletRequest)request;
                proxyHttpServletRequest.session = session;
            }
            request = (( HttpServletRequestWrapper ) request).getRequest();
        }
    }

    /**
     * Uses the given session for this request and, if the request comes through a reverse proxy with its own context
     * path, sends the session cookie also for this path, so that the clients of the proxy work on the same session.
     *
     * @param session the session of the request
     * @param request the original request
     * @param response the response that gets the cookie
     */
    public void setSessionCookieForProxy( HttpSession session, HttpServletRequest request, HttpServletResponse response )
    {
        this.session = session;
        String proxyContext = getProxyContext( request );
        if( session == null || proxyContext == null || proxyContext.equals( request.getContextPath() ) )
        {
            return;
        }
        Cookie cookie = new Cookie( "JSESSIONID", session.getId() );
        cookie.setPath( proxyContext.isEmpty() ? "/" : proxyContext );
        cookie.setHttpOnly( true );
        cookie.setSecure( request.isSecure() );
        response.addCookie( cookie );
    }

    /**
     * Gets the context path.
     *
     * @return The context path
     */
    public static String getProxyContext( HttpServletRequest req )
    {
        // First try the request parameter, then the forwarding headers
        String req_context = req.getParameter( "application_context" );
        if( req_context == null )
            req_context = req.getHeader( "X-Forwarded-Context" );
        if( req_context == null )
            req_context = req.getHeader( "X-Forwarded-Prefix" );
        if( req_context != null )
        {
            if( req_context.endsWith( "/" ) )
            {
                req_context = req_context.substring( 0, req_context.length() - 1 );
            }
            if( req_context.length() > 0 && !req_context.startsWith( "/" ) )
            {
                req_context = "/" + req_context;
            }
        }
        return req_context;
    }

    /**
     * Gets the context path of the application.
     *
     * @return The context path
     */
    public static String getContextPath( HttpServletRequest req )
    {

        String req_context = getProxyContext( req );
        if( req_context == null )
        {
            return req.getContextPath();
        }
        return req_context;
    }

    /**
     * Gets the context path of the application for a request of the jakarta servlet API.
     *
     * @param req the jakarta view of a request of the web container
     * @return The context path
     */
    public static String getContextPath( jakarta.servlet.http.HttpServletRequest req )
    {
        return getContextPath( JakartaServletBridge.unwrap( req ) );
    }

    /**
     * Get the url of this server with protocol host and port for a request of the jakarta servlet API.
     *
     * @param req the jakarta view of a request of the web container
     * @return the url
     */
    public static StringBuffer getHttpServerPort( jakarta.servlet.http.HttpServletRequest req )
    {
        return getHttpServerPort( JakartaServletBridge.unwrap( req ) );
    }

    /**
     * Get the url of this server with protocol host and port
     *
     * @return the url
     */
    @SuppressFBWarnings(
      value = { "SERVLET_SERVER_NAME" },
      justification = "Jetty already response with 'Bad Message 400 reason: No Host'")
    public static StringBuffer getHttpServerPort( HttpServletRequest req )
    {
        String req_port = req.getParameter( "http_server_port" );
        if( req_port != null )
        {
            return new StringBuffer( req_port );
        }
        return new HttpServerPortResolver().resolve( req );
    }

    /**
     * Check if the request comes through a reverse proxy.
     *
     * @param request to check
     * @return true if it is from a proxy
     */
    public static boolean isProxyRequest( HttpServletRequest request )
    {
        return request.getHeader( "X-Forwarded-Host" ) != null || request.getHeader( "X-Forwarded-Server" ) != null;
    }
}
