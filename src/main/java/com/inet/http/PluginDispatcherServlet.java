package com.inet.http;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.cache.CacheManager;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.error.BaseException;
import com.inet.error.ErrorCodeHelper;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.servlet.FilterLoader;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.DynamicExtensionListener;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;
import com.inet.thread.job.manager.JobManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Main Servlet to dispatch the requests to the rest of the system.
 *
 */
public class PluginDispatcherServlet extends HttpServlet implements FilterChain
{

    /**
     * Static so that the anonymous extension listener and the static dispatch methods share one
     * registry. Each init passes the old registry to its replacement.
     */
    private static PluginServletRegistry registry;

    /**
     * Static and created only once, so a second init of this servlet does not register a second
     * listener.
     */
    private static DynamicExtensionListener extensionListener;

    private static String serverVersion;

    private static String serverUid;

    private FilterLoader filterLoader;

    private static final ConfigValue<String> crossdomainXml = new ConfigValue<>( ConfigKey.CROSSDOMAIN_XML );

    private static final ConfigValue<String> robotsTxt = new ConfigValue<>( ConfigKey.ROBOTS_TXT );

    private static final ConfigValue<Map<String, String>> httpHeaders = new ConfigValue<>( ConfigKey.HTTP_HEADER_FIELDS );

    private static final ConfigValue<Map<String, String>> httpsHeaders = new ConfigValue<>( ConfigKey.HTTPS_HEADER_FIELDS );

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public void init( final ServletConfig config ) throws ServletException
    {
        // The servlet context must be set before the plugin manager starts, because later steps
        // read configuration through ServletUtils.
        super.init( config );
        ServletUtils.setServletContext( config.getServletContext() );
        ServletUtils.loadConfigurationFromWebXml( config );
        final ServerPluginManager instance = ServerPluginManager.getInstance();
        // The plugin manager is started only from PRE_INIT, so an init that runs again leaves a
        // running manager as it is.
        if( instance.getState() == ServerPluginManager.ServerPluginManagerState.PRE_INIT )
        {
            try
            {
                instance.init( instance.loadCoreServerPluginDescriptionForServerStart( null ) );
            }
            catch( Exception e )
            {
                // unable to start the server
                throw new ServletException( e );
            }
        }
        // This runs after the plugin manager is started, because the registry reads the
        // PluginServlet and RootServletProvider extensions.
        registry = new PluginServletRegistry( config, registry );
        if( extensionListener == null )
        {
            extensionListener = new DynamicExtensionListener<Object>()
            {
                @Override
                public void valuesChanged( List<Object> prevValues )
                {
                    try
                    {
                        // A change to the servlet or root provider extensions rebuilds the
                        // registry. On failure the previous registry stays in use and the error is
                        // only logged.
                        registry = new PluginServletRegistry( config, registry );
                    }
                    catch( ServletException e )
                    {
                        LogManager.getConfigLogger().error( e );
                    }
                }
            };
            DynamicExtensionManager.getInstance().registerListener( PluginServlet.class, extensionListener );
            DynamicExtensionManager.getInstance().registerListener( RootServletProvider.class, extensionListener );
        }
        serverVersion = ApplicationDescription.get().getVersion().toString();
        // This may be null. doFilter then leaves out the X-Server-UID header.
        serverUid = Persistence.getInstance().getUID();

        // The filter chain ends in this servlet's own doFilter, because this class is the
        // FilterChain.
        this.filterLoader = new FilterLoader( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // The registry and filters are shut down before logging, caching and jobs are stopped, so
        // their destroy code can still log.
        registry.destroy();
        // a dispatcher started later in this process (a restart) begins with its own servlets and listener, so the
        // destroyed servlets are not destroyed again
        registry = null;
        DynamicExtensionManager.getInstance().unregisterListener( PluginServlet.class, extensionListener );
        DynamicExtensionManager.getInstance().unregisterListener( RootServletProvider.class, extensionListener );
        extensionListener = null;
        filterLoader.destroy();
        LogManager.stopSpooler();
        CacheManager.stopMemoryObserver();
        JobManager.stop();
        super.destroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( ServletRequest request, ServletResponse response ) throws ServletException, IOException
    {
        try
        {
            // The request is wrapped before it is stored in SessionStore, so code that runs later
            // sees the proxy-corrected values.
            request = ProxyHttpServletRequest.wrapRequestIfNeeded( (HttpServletRequest)request );
            SessionStore.setHttpServletRequest( (HttpServletRequest)request ); // to be sure set for all
            filterLoader.doFilter( request, response );
        }
        catch( ClientMessageException e )
        {
            // this is a known exception that was created to be shown to the client in messages
            ServletErrorHandler.sendErrorPage( (HttpServletRequest)request, (HttpServletResponse)response, e );
        }
        catch( Throwable e )
        {
            // A client abort produces no log entry and no error page, because the connection is
            // already gone.
            if( ServletErrorHandler.isClientAbort( e ) )
            {
                // ignore error if abort is from client
                return;
            }
            // A user who is not logged in is asked to log in; if the login request wrote nothing,
            // the error page follows.
            if( e instanceof AccessDeniedException && UserManager.getInstance().getCurrentUserAccountID() == null
                && !ServletErrorHandler.handleUnautorized( (HttpServletRequest)request, (HttpServletResponse)response ) )
            {
                return;
            }
            // Unauthorized and service-unavailable errors are expected, so they are logged at
            // debug level. Every other error is logged as an error. All of them, except client
            // aborts, get an error page.
            if( ErrorCodeHelper.isUnauthorizedCode( e ) )
            {
                LoginProcessor.LOGGER.debug( e );
            }
            else if( ErrorCodeHelper.isServiceUnavailable( e ) )
            {
                LogManager.getApplicationLogger().debug( e );
            }
            else
            {
                LogManager.getApplicationLogger().error( e );
            }
            ServletErrorHandler.sendErrorPage( (HttpServletRequest)request, (HttpServletResponse)response, e );
        }
    }

    @Override
    public void doFilter( ServletRequest req, ServletResponse res ) throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;
        response.setHeader( "X-Server-Version", serverVersion );
        if( serverUid != null )
        {
            response.setHeader( "X-Server-UID", serverUid );
        }
        response.setHeader( "X-DNS-Prefetch-Control", "off" ); // prevent pre read of offered links

        // set all configured HTTP header fields (see ConfigKey HTTP_HEADER_FIELDS)
        @SuppressWarnings( "unchecked" )
        Map<String, String> headerFields = request.getScheme().equals( "https" ) ? httpsHeaders.get() : httpHeaders.get();
        // Configured headers are set after the fixed headers, so a configured entry with the same
        // name overwrites them.
        for( Map.Entry<String, String> pair : headerFields.entrySet() )
        {
            response.setHeader( pair.getKey(), pair.getValue() );
        }

        String contextPath = request.getContextPath();
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        String fullPath = request.getRequestURI();
        // The container may report the context path in a different encoding than the raw URI. The
        // decoded form is tried first, then the encoded form, and the last fallback uses the URI
        // up to its second slash (or the whole URI if there is none).
        if( !fullPath.startsWith( contextPath ) )
        {
            String contextPathCheck = EncodingFunctions.decodeUrlPath( contextPath );
            if( fullPath.startsWith( contextPathCheck ) )
            {
                contextPath = contextPathCheck;
            }
            else
            {
                contextPathCheck = EncodingFunctions.encodeUrlPath( contextPath );
                if( fullPath.startsWith( contextPathCheck ) )
                {
                    contextPath = contextPathCheck;
                }
                else
                {
                    int pos = fullPath.indexOf( '/', 1 );
                    contextPath = pos < 0 ? fullPath : fullPath.substring( 0, pos );
                }
            }
        }
        // Example: with context "/app" and URI "/app/a%20b", the path is "/a b".
        String path = EncodingFunctions.decodeUrlPath( fullPath.substring( contextPath.length() ) );
        if( path.isEmpty() )
        {
            path = "/";
        }
        // Without path info the servlet path is already part of the path, so it is cleared and is
        // not stripped a second time.
        if( pathInfo == null )
        {
            servletPath = "";
        }
        else
        {
            path = path.substring( servletPath.length() );
        }
        if( servletPath.length() > 0 )
        {
            servletPath = EncodingFunctions.encodeUrlPath( servletPath );
        }

        // These fixed paths are answered before login handling, so they are reachable without a
        // session.
        switch( path )
        {
            case "/crossdomain.xml":
                sendConfigValue( crossdomainXml, request, response );
                return;
            case "/robots.txt":
                sendConfigValue( robotsTxt, request, response );
                return;
            case "/favicon.ico":
                sendFavicon( request, response, false );
                return;
            case "/favicon.icns":
                sendFavicon( request, response, true );
                return;
            case "/pwa-service-worker.js":
            case "/public/pwa-service-worker.js":
                // Both public names map to one internal path. That path ends with
                // "/pwa-service-worker.js", so the login check below is skipped for it.
                path = "/pwaoffline/pwa-service-worker.js";
                break;
            default:
                break;
        }
        // Design images and the service worker skip LoginManager. For all other paths, a false
        // result means login handling has already answered the request.
        if( path.startsWith( "/images/design/" ) || path.endsWith( "/pwa-service-worker.js" ) || LoginManager.initHttpRequest( request, response ) )
        {
            SessionStore.setHttpServletRequest( request );
            ClientLocale.setThreadLocale( request );
            ClientTimezone.setTimeZone( request );
            dispatch( contextPath + servletPath, path, request, response );
        }
    }

    /**
     * Forward the request to the matching servlet.
     *
     * @param path path as request of the request to dispatch
     * @param request original request
     * @param response response
     * @throws ServletException any servlet exception
     * @throws IOException any IO exception
     */
    public static void forward( String path, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        // Forwarded paths are resolved against the real context path with no servlet prefix.
        dispatch( request.getContextPath(), path, request, response );
    }

    /**
     * Find the servlet, wrap the path information and call the match servlet.
     *
     * @param contextPath context path of the request
     * @param path path as request of the request to dispatch
     * @param request original request
     * @param response response
     * @throws ServletException any servlet exception
     * @throws IOException any IO exception
     */
    private static void dispatch( final String contextPath, String path, final HttpServletRequest request, final HttpServletResponse response ) throws ServletException, IOException
    {
        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        if( userID != null )
        {
            response.setHeader( "X-User", userID.toString() );
        }
        // Path-specific servlets take precedence. The root servlet is used only when no path spec
        // matches.
        PluginServlet servlet = registry.findServlet( path );
        String servletPath;
        if( servlet == null )
        {
            servlet = registry.findRootServlet( path, request );
            servletPath = "/";
        }
        else
        {
            servletPath = servlet.getPathSpec();
        }
        if( servlet == null )
        {
            // When no servlet is found but the servlet API is present, the error page shows access
            // denied or file not found. Otherwise the root servlet is missing because the
            // WebSocket API is missing, so a plain 500 is sent.
            if( ServerPluginManager.IS_SERVLET_API )
            {
                ServletErrorHandler.sendErrorPage( request, response, new BaseException( BaseErrorCode.AccessDeniedOrFileNotExists, (Throwable)null, path ) );
            }
            else
            {
                response.sendError( 500, "WebSocket API is missing" );
            }
        }
        else
        {
            final String servletPathFinal = servletPath;
            // Example: with servlet path "/api" and path "/api/x", the path info is "/x". With
            // path "/api" itself, the path info is null.
            final String pathInfo = ( path.length() <= servletPath.length() ) ? null : path.substring( servletPath.length() );
            servlet.service( new HttpServletRequestWrapper( request )
            {

                @Override
                public String getPathInfo()
                {
                    return pathInfo;
                }

                @Override
                public String getServletPath()
                {
                    return servletPathFinal;
                }

                @Override
                public String getContextPath()
                {
                    return contextPath;
                }
            }, response );
        }
    }

    /**
     * Send the content of a config value as response.
     *
     * @param value {@link ConfigValue}
     * @param request original request
     * @param response response
     * @throws IOException if write to the response failed
     */
    private static void sendConfigValue( ConfigValue<String> value, HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        String content = value.get();
        // An empty or whitespace-only value is treated as not configured and answered with "not
        // found".
        if( content == null || content.trim().isEmpty() )
        {
            ServletUtils.sendFileNotExist( request, response );
        }
        else
        {
            // The MIME type is derived from the config key name, for example a ".txt" or ".xml"
            // suffix.
            String mime = ServletUtils.getMimeType( value.getConfigKey().getKey() );
            if( mime != null )
            {
                response.setContentType( mime );
            }
            response.getOutputStream().write( content.getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * Send the favicon to the client. Sends a 404 response if the favicon is not found.
     *
     * @param request request
     * @param response response
     * @param icns true to send the icns icon
     * @throws IOException if send file fail
     */
    public static void sendFavicon( final HttpServletRequest request, final HttpServletResponse response, final boolean icns ) throws IOException
    {
        URL url = ApplicationDescription.get().getRemoteGuiInformation().getFaviconURL( icns );
        if( url == null )
        {
            // 404 error
            ServletUtils.sendFileNotExist( request, response );
            return;
        }
        ServletUtils.sendStaticContent( url, request, response );
    }

    /**
     * Get the root (no path) servlet for a specific request.
     *
     * @param request request
     * @return the root servlet
     */
    @Nullable
    public static PluginServlet getRootServlet( final HttpServletRequest request )
    {
        // This returns null before the first init, because the registry is not yet set.
        return registry != null ? registry.findRootServlet( "/", request ) : null;
    }
}
