package com.inet.report;

import com.inet.lib.util.IOFunctions;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.permissions.PermissionChecker2;
import com.inet.report.schedule.Scheduler;
import com.inet.report.servlets.ServletDispatcher;
import com.inet.report.statistic.ReportStatistics;
import com.inet.report.util.DefaultRequestHandler;
import com.inet.report.util.EngineErrorPages;
import com.inet.report.util.PropertyTools;
import com.inet.report.util.RequestProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Servlet that answers report requests.
 */
public class ReportServlet extends HttpServlet implements PropertiesChecker, FilterChain {

    /** The repository servlet, if it could be loaded. */
    private RepositoryServlet repositoryServlet;

    /** True, if the initialization of the repository was already tried. */
    private boolean repositoryInitialized;

    /**
     * The configured checker for the properties.
     */
    private static PropertiesChecker propertiesChecker;

    /**
     * Use the constant to get a list of RequestHandler objects.
     */
    private static final ConfigValue<List<RequestHandler>> requestHandlers = new ConfigValue<List<RequestHandler>>(
                                                                                                                   ConfigKey.REQUEST_HANDLER )
    {
        protected List<RequestHandler> parseRequestHandlers( @Nonnull String content ) throws IllegalArgumentException
        {
            return BaseUtils.createInstances( content, RequestHandler.class );
        }

        @Override
        protected List<RequestHandler> convert( String content ) throws IllegalArgumentException
        {
            return parseRequestHandlers( content );
        }
    };


    /**
     * Create a runnable servlet.
     */
    public ReportServlet()
    {
        BaseUtils.initialize();
    }

    /**
     * Initializes the servlet.
     * 
     * @param config the servlet configuration
     * @exception javax.servlet.ServletException by the init mechanism of the servlet engine
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );

        RequestProperties.init( config );

        EngineInfo.setServletMode( true );
        EngineInfo.initEngine();
        try
        {
            Scheduler.getInstance();
        }
        catch( Throwable e )
        {
            BaseUtils.warning( "Loading scheduler interface failed." );
            BaseUtils.warning( e );
        }

        String name = EngineInfo.config.get( ConfigKey.PROPERTY_CHECKER.getKey(), "PropertyChecker" ).trim();
        try
        {
            propertiesChecker = EngineInfo.defaultPropertiesChecker;
            if( name.length() > 0 )
            {
                propertiesChecker = (PropertiesChecker) BaseUtils.classForName( name ).newInstance();
            }
        }
        catch( Throwable e )
        {
            if( name.equals( "PropertyChecker" ) )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[PropertiesChecker] no default PropertiesChecker found" );
                }
            }
            else
            {
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "[PropertiesChecker] could not load class \"" + name + "\" reason:"
                                                         + e.getClass().getName() );
                }
                if( BaseUtils.isParanoid() )
                {
                    BaseUtils.paranoid( e );
                }
            }
        }
        if( propertiesChecker != null && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[PropertiesChecker] using class \"" + propertiesChecker.getClass().getName() + "\"" );
        }
    }

    /**
     * Initializes the repository component, if it is available during runtime.
     */
    private synchronized void initRepository()
    {
        if( repositoryInitialized )
        {
            return;
        }
        repositoryInitialized = true;
        try
        {
            repositoryServlet = new RepositoryServlet();
            repositoryServlet.init( this.getServletConfig() );
        }
        catch( Throwable e )
        {
            // if the class could not be loaded, the component is not installed.
            if( e instanceof ClassNotFoundException )
            {
                if( LicenseManager.getInstance().isPlusVersion() )
                {
                    BaseUtils.warning( "The component Repository is not installed or incomplete!\n"
                            + "Please reinstall the software in order to use the repository." );
                }
                else
                {
                    // this is no error, the plus license is just not active
                    BaseUtils
                            .info( "The component Repository is not installed or incomplete! A plus license is necessary to use this feature." );
                }
            }
            else
            {
                BaseUtils.error( "Repository can't init." );
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * Deregisters the repo protocol and closes the servlet.
     * 
     * @see javax.servlet.Servlet#destroy()
     */
    @Override
    public void destroy()
    {
        BaseUtils.info( "Servlet destroy called" );
        try
        {
            Field handlersField = URL.class.getDeclaredField( "handlers" );
            if( handlersField != null )
            {
                handlersField.setAccessible( true );
                Object urlHandlers = handlersField.get( null );
                if( urlHandlers instanceof Hashtable )
                {
                    Hashtable hashTable = (Hashtable) urlHandlers;
                    hashTable.remove( "repo" );
                }
            }
        }
        catch( Throwable e )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "Could not deregister repo protocol." );
                BaseUtils.error( e );
            }
        }
        EngineInfo.destroyEngine();
        ServletDispatcher.destroy();
        BaseUtils.closeLogStream();
        super.destroy();
    }

    /**
     * Resolves the report URL and executes the request.
     * 
     * @param properties the properties for the report
     * @param request Servlet Request
     * @param response servlet Response
     * @throws Exception If the request could not be executed.
     */
    public void doExecRequest( Properties properties, HttpServletRequest request, HttpServletResponse response )
            throws Exception
    {
        resolveReportProperty( properties, properties.getProperty( "application_context" ) + properties.getProperty(
            "context", "/" ) );
        EngineErrorPages.execute( request, response, response.getOutputStream(), properties, this );
    }

    /**
     * Write the report as html page to the ServletOutputStream.
     * 
     * @param properties the properties for the report
     * @param request Servlet Request
     * @param response servlet Response
     * @throws IOException if the connection to the writer was broken
     * @throws ReportException If an error occurred while generating the report.
     * @throws ServletException The servlet exception.
     */
    public void doWriteHtmlPage( Properties properties, HttpServletRequest request, HttpServletResponse response )
            throws IOException, ReportException, ServletException
    {
        ServletOutputStream out = response.getOutputStream();
        response.setContentType( "text/html" );
        String urlParams = EngineInfo.createUrlParams( properties );

        // the report parameter is set to the URL of this request
        String port = properties.getProperty( "http_server_port" );
        String context = properties.getProperty( "application_context", "" );
        String contextCivet = properties.getProperty( "context", "/" );
        String reportUrl = port + context + contextCivet + "?" + urlParams;
        properties.put( "report", reportUrl );

        try
        {
            checkHtmlPageProperties( properties );
        }
        catch( Exception e )
        {
            BaseUtils.warning( "Could not check HTML properties:" );
            BaseUtils.printStackTrace( e );
            throw new ReportException( String.valueOf( e.getMessage() ), 0 );
        }

        EngineErrorPages.writeHtmlPage( request, response, out, properties );
    }

    /**
     * Check if too many Clients connect to the server and throw a exception.
     *
     * @param address the client addresse
     * @throws ReportException Thrown, when the maximum of allowed clients is exceeded.
     */
    private static final void checkClientLimit( String address ) throws ReportException
    {
        // adjust the client count regarding the maximum
        LicenseManager await = LicenseManager.getInstance();
        if( await.getActiveClients() != null )
        {
            if( address.indexOf( ':' ) >= 0 )
            { // IPv6 address
                address = IOFunctions.normalizeIPv6( address );
            }
            if( !await.getActiveClients().containsKey( address ) )
            {
                await.getActiveClients().put( address, address );
            }
            if( await.getActiveClients().size() > await.getMaxClients() )
            {
                await.getActiveClients().remove( address );
                String clients = await.getActiveClients().keySet().toString();
                throw ReportExceptionFactory.createReportException( ErrorCode.MaxClients, await.getLicenseText(), clients );
            }
        }
    }

    /**
     * With this hook it is possible to modify the properties before they are used by the servlet. This can be
     * used to add required properties for authentication.
     * 
     * This method is called after the client address was stored and before the client limit check is performed.
     * 
     * @param request the request
     * @param response the response if other information are needed for modification
     * @param properties the properties, they are given as reference; their modification will modify the properties
     * @throws ServletException if the request could not be handled
     * @throws IOException if the communication failed
     */
    public void afterPropertiesStoredHook( HttpServletRequest request, HttpServletResponse response,
                                           Properties properties ) throws ServletException, IOException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkProperties( Properties properties, Object purpose ) throws ReportException
    {
        checkProperties( properties );
    }

    /**
     * Same as {@link #checkProperties(Properties, Object)}, but without {@code purpose}, to be retro compatible.
     */
    public void checkProperties( Properties properties ) throws ReportException
    {
        if( propertiesChecker != null )
        {
            propertiesChecker.checkProperties( properties, null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkProperties( Engine engine, Properties properties, Object purpose ) throws ReportException
    {
        checkProperties( engine, properties );
    }

    /**
     * Same as {@link #checkProperties(Engine, Properties, Object)} but without {@code purpose}, to be backward compatible.
     */
    public void checkProperties( Engine engine, Properties properties ) throws ReportException
    {
        if( propertiesChecker != null )
        {
            propertiesChecker.checkProperties( engine, properties, null );
        }
    }

    /**
     * Calls {@link PropertiesChecker#checkHtmlPageProperties(Properties)} of the propertiesChecker.
     * 
     * @param properties - Properties that will checked.
     * @throws ReportException if the properties could not verify
     */
    @Override
    public void checkHtmlPageProperties( Properties properties ) throws ReportException
    {
        if( propertiesChecker != null )
        {
            propertiesChecker.checkHtmlPageProperties( properties );
        }
    }

    /*
     * Resolves the URL of a report, first directly, then from the servlet context.
     */
    private URL resolveReportUrl( String report, String curport )
    {
        URL url = com.inet.report.util.UrlResolver.createUrl( null, report );

        if( url != null )
        {
            return url;
        }

        try
        {
            String getReport = "/" + report;

            // return the report as resource from context path
            URL servletUrl = getServletContext().getResource( getReport );
            if( servletUrl == null )
            {
                String realPath = getServletContext().getRealPath( getReport );
                if( realPath != null )
                {
                    URL realFileUrl = com.inet.report.util.UrlResolver.createUrl( "file:", realPath );
                    if( realFileUrl != null )
                    {
                        return realFileUrl;
                    }
                }

                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Could not find Resource from \'" + getReport + "\'" );
                }
            }
            else
            {
                java.net.URL url2 = com.inet.report.util.UrlResolver.createUrl( null, servletUrl.toString() );
                if( url2 != null )
                {
                    return url2;
                }
            }
        }
        catch( Throwable t )
        {
            // ignore the resource here and continue with EngineInfo.resolveUrl
        }

        return EngineInfo.resolveUrl( report, curport );
    }


    /**
     * Store a URL to the property report.
     * If the property is not given, the path is used as report.
     * 
     * @param properties the report properties
     * @param path The path to the resolved report
     */
    private void resolveReportProperty( Properties properties, String path )
    {
        String reportId = properties.getProperty( "report" );
        boolean isJsp = false;
        if( reportId == null )
        {
            if( path.toLowerCase().indexOf( ".jsp" ) != -1 )
            {
                return;
            } // for jsp requests the report parameter is not used, so return directly
            isJsp = true;
            reportId = path;
            properties.setProperty( "report", reportId );
        }
        URL url = (URL) EngineInfo.reportUrls.get( reportId );
        if( url == null )
        {
            try
            {
                if( isJsp )
                {
                    url = getServletContext().getResource( path );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "looked in: " + path + " :" + url );
                    }
                }
                else
                {

                    String report = reportId;
                    // add the missing slash for a drive letter behind "file:"
                    if( report.startsWith( "file:" ) && report.indexOf( ':', 5 ) == 6 )
                    {
                        String fileUrl = report.substring( 0, 5 ) + '/' + report.substring( 5 );
                        url = new URL( fileUrl );
                    }
                    else if( report.indexOf( ':' ) == 1 ) // file without prefix
                    {
                        String fileUrl = "file:/" + report;
                        url = new URL( fileUrl );
                    }
                    else
                    {
                        String curport;
                        if( path.length() == 1 || report.startsWith( path ) )
                        {
                            curport = null;
                        }
                        else
                        {
                            curport = properties.getProperty( "http_server_port" );
                        }
                        url = resolveReportUrl( report, curport );
                    }
                }
            }
            catch( MalformedURLException e )
            {
                // be silent here
            }
            if( url == null )
            {
                return;
            }
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Found report URL " + reportId + " maps to:" + url );
        }
        EngineInfo.reportUrls.put( reportId, url );
        properties.put( "report", url.toString() );
    }

    /**
     * Passes the request to the ServletDispatcher with this servlet as filter chain.
     * 
     * @param request the request
     * @param response the response
     * @throws ServletException if the request could not be handled
     * @throws IOException if the communication failed
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException,
                                                                                       IOException
    {
        ServletDispatcher.doFilter( request, response, this );
    }

    /**
     * Handles a request. Depending on the properties the method calls
     * {@link #doExecRequest(Properties, HttpServletRequest, HttpServletResponse)} or
     * {@link #doWriteHtmlPage(Properties, HttpServletRequest, HttpServletResponse)}.
     * 
     * @param req the request
     * @param res the response
     * @throws IOException throws Exception
     * @throws ServletException throws Exception
     * @see #doExecRequest(Properties, HttpServletRequest, HttpServletResponse)
     * @see #doWriteHtmlPage(Properties, HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void doFilter( final ServletRequest req, final ServletResponse res )
            throws ServletException, IOException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String method = request.getMethod();

        // WebDAV and repository requests are answered by the repository servlet, if available
        if( method.equals( "OPTIONS" ) || method.equals( "PROPFIND" )
            || request.getRequestURI().startsWith( request.getContextPath() + "/repository" ) )
        {
            if( !repositoryInitialized )
            {
                initRepository();
            }
            if( repositoryServlet != null )
            {
                repositoryServlet.service( request, response );
                return;
            }
        }

        ReportStatistics.countRequest();

        // read the parameters as ISO 8859-1
        try
        {
            request.setCharacterEncoding( "ISO8859-1" );
            ( (Request) request ).setQueryEncoding( "ISO8859-1" );
        }
        catch( Throwable t )
        {
            // nothing we can do here, parameters may not be readable then
        }

        Properties properties = RequestProperties.getProperties( request );
        PropertyTools.normalize( properties );
        try
        {
            ReportKeyFactory.decodePropertyValues( properties, true );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        // cookie header is only accessible from request header -> extract it and put it to the request properties
        String cookies = request.getHeader( "Cookie" );
        if( cookies != null && cookies.length() > 0 )
        {
            properties.put( "cookie", cookies );
        }

        RequestProperties.addRequestInfo( request, properties );

        // remove the application context from the report name
        String context = properties.getProperty( "application_context", "" );
        String reportName = properties.getProperty( "report" );
        if( reportName != null && !context.isEmpty() && reportName.startsWith( context ) )
        {
            properties.put( "report", reportName.substring( context.length() ) );
        }

        // use the language of the browser if no locale is given
        if( properties.getProperty( "locale", "" ).length() == 0
                && request.getHeader( "accept-language" ) != null )
        {
            String rHdr = request.getHeader( "accept-language" );
            if( rHdr != null )
            {
                properties.put( "locale", rHdr.split( "," )[0] );
            }
        }

        Msg.setThreadLocale( request );
        try
        {
            // stop if no web user info could be created
            if(!WebUserInfoFactory.createWebUserInfo( request, response, new PermissionChecker2() ))
            {
                return;
            }

            String clientAddress = request.getHeader( "X-Forwarded-For" );
            if( clientAddress == null )
            {
                clientAddress = request.getRemoteAddr();
            }

            clientAddress = clientAddress.toLowerCase();
            properties.put( "clientadress", clientAddress );

            afterPropertiesStoredHook( request, response, properties );
            EngineInfo.logProperties( properties, "after properties stored" );

            List<RequestHandler> list = requestHandlers.get();
            for( int i = 0; i < list.size(); i++ )
            {
                RequestHandler handler = (RequestHandler) list.get( i );
                if( handler.acceptsRequest( properties ) )
                {
                    handler.handleRequest( null, request, response, response.getOutputStream(), properties );
                    return;
                }
            }

            String aReportId = properties.getProperty( "report" );
            String format = EngineInfo.getFormat( properties );

            boolean isPut = method.equals( "PUT" );

            if( !isPut && aReportId == null && !format.equals( "rpt" ) && !format.equals( "jsp" ) && !format.equals( "xml" )
                && properties.getProperty( "init" ) == null )
            {
                // no report requested: the default handler answers the request
                DefaultRequestHandler.handle( this, request, response, properties );
                return;
            }

            // Only check clients for report requests that involve the report engine.
            checkClientLimit( clientAddress );

            ReportStatistics.countReportRequest();

            boolean isExec = EngineInfo.isExecRequest( properties );

            if( isPut )
            {
                // In a put request the content is a serialized engine.

                if( properties.get( "viewer" ) == null )
                {
                    // set default viewer to java
                    properties.put( "viewer", "java" );
                }
                if( properties.get( "cmd" ) == null )
                {
                    // request a page by default
                    properties.put( "cmd", "get_pg" );
                }

                // if content length is zero then serve the cached report
                if( request.getContentLength() == 0 )
                {
                    serveCachedReport( request, response, properties );
                }
                else
                {
                    // execute the uploaded engine
                    executeUploadedEngine( request, response, properties );
                }
                return;
            }
            else if( isExec )
            {
                doExecRequest( properties, request, response );
                return;
            }
            else
            {
                String password = properties.getProperty( "password", null );
                if( password != null )
                {
                    properties.put( "password", RDC.encrypt( password ) );
                }
                doWriteHtmlPage( properties, request, response );
                return;
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            /* We put the error to the response to send to the client */
            EngineErrorPages.sendEngineErrorPage( request, response, e, response.getOutputStream(), properties );
        }
        finally
        {
            // we are completely finished now so destroy user since we may have instantiated it above
            WebUserInfoFactory.destroyWebUserInfo();
        }
    }

    /**
     * Reads a serialized engine from a PUT request, sets the prompts from the properties and executes it.
     * 
     * @param request Http -Request
     * @param response Http -Response
     * @param properties Request properties
     * @throws IOException if reading from stream got lost
     * @throws ClassNotFoundException if can not unserialize the engine from stream
     */
    private void executeUploadedEngine( HttpServletRequest request, HttpServletResponse response, Properties properties )
            throws IOException, ClassNotFoundException
    {
        final ServletInputStream servletInputStream = request.getInputStream();
        ObjectInputStream objectin = new ObjectInputStream( servletInputStream )
        {
            @Override
            protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
            {
                if( !isAllowedEngineClass( desc.getName() ) )
                {
                    throw new InvalidClassException( desc.getName(), "class not allowed in engine stream" );
                }
                return super.resolveClass( desc );
            }
        };

        Engine engine = (Engine) objectin.readObject();
        try
        {
            NumberFormat nf = new DecimalFormat( "prompt###" );
            for( Map.Entry<Object, Object> entry : properties.entrySet() )
            {
                try
                {
                    int num = nf.parse( (String) entry.getKey() ).intValue();
                    engine.setPrompt( (String) entry.getValue(), num );
                }
                catch( Exception ex )
                {
                    /* pass */
                }
            }

            engine.execute(); // generate the report
            Cache cache = Cache.getCache();
            ReportCacheKey key = cache.createKey( properties, this, request );
            cache.delete( key );
            cache.addEngine( engine, key );

            if( request.getHeader( "getPageCount" ) != null )
            {
                // only the page count was requested
                response.addHeader( "pageCount", Integer.toString( cache.getPageCountAndWait( key, 600000 ) ) );
            }
            else
            {
                EngineErrorPages.writeCachedReport( cache, request, response, response.getOutputStream(), key, properties, this );
            }
        }
        catch( PromptRequestWarning e )
        {
            ServletOutputStream sout = response.getOutputStream();
            sout.write( PromptResponder.createResponse( e, properties ) );
            return;
        }
        catch( ReportException e )
        {
            BaseUtils.error( e );
            response.addHeader( "inetErrorCode", Integer.toString( e.getErrorCode() ) );
            response.addHeader( "inetErrorMessage", e.getMessage() );
            response.sendError( 500, "PUT request failed: " + e.toString() );
        }
        catch( Exception e )
        {
            BaseUtils.error( e );
            response.addHeader( "inetErrorCode", e.toString() );
            response.addHeader( "inetErrorMessage", e.getMessage() );
            response.sendError( 500, "PUT request failed: " + e.toString() );
        }
    }

    /**
     * Checks whether a class may occur in the stream of an uploaded engine.
     * 
     * @param name the class name from the stream
     * @return true, if the class may be loaded
     */
    private static boolean isAllowedEngineClass( String name )
    {
        String base = name;
        boolean isArray = false;
        while( base.startsWith( "[" ) )
        {
            base = base.substring( 1 );
            isArray = true;
        }
        if( isArray )
        {
            if( base.length() == 1 )
            {
                return true; // array of primitives
            }
            if( base.startsWith( "L" ) && base.endsWith( ";" ) )
            {
                base = base.substring( 1, base.length() - 1 );
            }
        }
        return base.startsWith( "java." ) || base.startsWith( "com.inet." );
    }

    /**
     * Serve a cached report. If there is no cached version of the report an error code 404 is sent.
     * 
     * @param request The Http request.
     * @param response The Http response.
     * @param properties The request properties.
     * @throws IOException if an error has occurred during write to the stream
     */
    private void serveCachedReport( HttpServletRequest request, HttpServletResponse response, Properties properties )
            throws IOException
    {
        Cache cache = Cache.getCache();
        try
        {
            ReportCacheKey key = cache.createKey( properties, this, request );
            if( cache.exists( key ) )
            {
                if( "rfsh".equals( properties.getProperty( "cmd" ) ) )
                {
                    cache.delete( properties.getProperty( "report" ) ); // ensure refresh
                    response.sendError( 404 );
                    return;
                }
                if( request.getHeader( "getPageCount" ) != null )
                {
                    // only the page count was requested
                    response.addHeader( "pageCount", Integer.toString( cache.getPageCountAndWait( key, 600000 ) ) );
                }
                else
                {
                    EngineErrorPages.writeCachedReport( cache, request, response, response.getOutputStream(), key, properties, this );
                }
            }
            else
            {
                response.sendError( 404 );
            }
        }
        catch( KeyNotFoundException e )
        {
            response.sendError( 404 );
        }
        catch( ReportException e )
        {
            BaseUtils.error( e );
            response.addHeader( "inetErrorCode", Integer.toString( e.getErrorCode() ) );
            response.addHeader( "inetErrorMessage", e.getMessage() );
            response.sendError( 500, "PUT request failed: " + e.toString() );
        }
        catch( Exception e )
        {
            BaseUtils.error( e );
            response.addHeader( "inetErrorCode", e.toString() );
            response.addHeader( "inetErrorMessage", e.getMessage() );
            response.sendError( 500, "PUT request failed: " + e.toString() );
        }
    }

}
