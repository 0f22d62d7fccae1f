/*
 * Fronts the Echo2 web container for the remote interface: each request passes through encoding
 * and locale setup, a session cookie, an enabled check, an IP filter, login handling and redirect
 * rewriting before super.service handles it. The per-request user info is cleared in a finally
 * block. The IP filter comes from the remoteInterface.ipfilter entry; the constructor and a
 * configuration listener parse it into allowed addresses, denied addresses and ranges, which
 * isAddressAllowed consults. The path info of the current request is kept in a thread-local that
 * feeds getServletName and newApplicationInstance, so the session key Echo2UserInstance plus
 * servlet name differs per path info. The constructor also rebuilds the static Echo service
 * registry.
 */
package com.inet.remote.gui;

import com.inet.adhoc.io.IPathResolver;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.lib.list.StringList;
import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.modules.adhoc.PreviewSnapshotService;
import com.inet.remote.gui.modules.adhoc.PromptDialogService;
import com.inet.remote.gui.modules.adhoc.RenderService;
import com.inet.remote.gui.modules.login.LoginModule;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.permissions.GuestWebUserInfo;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.RequestErrorHandler;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.permissions.WebUserInfoOptions;
import com.inet.report.servlet.ProxyHttpServletRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.Window;
import nextapp.echo2.webcontainer.ContainerAsyncMonitorService;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.ContainerSynchronizeService;
import nextapp.echo2.webcontainer.NewInstanceService;
import nextapp.echo2.webcontainer.WebContainerServlet;
import nextapp.echo2.webcontainer.WindowHtmlService;
import nextapp.echo2.webrender.ServiceRegistry;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;
import nextapp.echo2.webrender.service.SessionExpiredService;

import org.mortbay.jetty.Request;

/**
 * The common servlet for the remote user interface.
 * 
 */
public class RemoteInterfaceServlet extends WebContainerServlet
{
    private static final long serialVersionUID = -3142958497655444961L;

    /**
     * Set at the start of each service call and read later on the same thread by getServletName
     * and newApplicationInstance; null when the request has no path info or only a single
     * character such as a slash.
     */
    private final ThreadLocal<String> pathInfo = new ThreadLocal<String>();

    /** An empty string array (for allowed hosts). */
    private static final String[] EMPTY_ADDRESSES = new String[0];

    /** Allowed addresses for remote interface access. */
    private String[] allowedAddresses = RemoteInterfaceServlet.EMPTY_ADDRESSES;

    /** Denied addresses for remote interface access. */
    private String[] deniedAddresses = null;

    /** Allowed ranges for remote interface access. */
    private String[][] allowedRanges = (String[][])null;

    /**
     * The last known content of the ipfilter config entry.
     */
    private String ipFilter = "";

    /**
     * Input name that requests a refresh of the modules of the client.
     */
    public static final String MODULE_REFRESH_REQUESTED = "module_refresh_requested";

    /**
     * JavaScript service for including jQuery in the client.
     */
    public static final JavaScriptService JQUERY_SERVICE =
        JavaScriptService.forResource( "jquery", "/com/inet/remote/gui/js/jquery.js" );

    /**
     * Default Servlet.
     * <p>
     * Changes the service list of Echo by removing unused and registering custom services.
     */
    public RemoteInterfaceServlet()
    {
        // The registry is static and shared by every servlet of the web application. Each service
        // is removed before being added, so a second constructed servlet starts from a registry
        // without these entries. NewInstanceService and WindowHtmlService are removed and not
        // added again; RemoteWindowService is added in place of the latter.
        ServiceRegistry serviceRegistry = WebRenderServlet.getServiceRegistry();
        serviceRegistry.remove( NewInstanceService.INSTANCE );
        serviceRegistry.remove( ContainerAsyncMonitorService.INSTANCE );
        serviceRegistry.remove( SessionExpiredService.INSTANCE );
        serviceRegistry.remove( ContainerSynchronizeService.INSTANCE );
        serviceRegistry.remove( WindowHtmlService.INSTANCE );
        serviceRegistry.remove( JQUERY_SERVICE );

        serviceRegistry.add( RemoteWindowService.INSTANCE );
        serviceRegistry.add( ContainerAsyncMonitorService.INSTANCE );
        serviceRegistry.add( SessionExpiredService.INSTANCE );
        serviceRegistry.add( ContainerSynchronizeService.INSTANCE );
        serviceRegistry.add( JQUERY_SERVICE );
        serviceRegistry.add( RemoteResourceService.INSTANCE );
        // These three services come from the adhoc module; if its classes cannot be linked, the
        // services added before stay registered and the servlet runs without these three.
        try
        {
            serviceRegistry.add( RenderService.INSTANCE );
            serviceRegistry.add( PreviewSnapshotService.INSTANCE );
            serviceRegistry.add( PromptDialogService.INSTANCE );
        }
        catch( LinkageError e )
        {
            // adhoc not available in this context
        }

        BaseUtils.checkForBuildInDocumentBuilderFactory( "remote interface" );

        final ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        configurationManager.addConfigurationChangeListener( new ConfigurationChangeListener()
        {
            @Override
            public void configurationChanged( ConfigurationChangeEvent event )
            {
                // Reacts only to changes of the configuration in use, and not to event type 3. The
                // changed configuration's filter is compared with the last known value, but
                // reloadIpFilter then reads from the current configuration.
                if( event.isCurrentConfiguration() && event.getType() != 3 )
                {
                    try
                    {
                        Configuration config =
                            configurationManager.get( event.getChangedConfigurationScope(), event.getChangedConfigurationName() );
                        if( config != null )
                        {
                            String newIpFilter = config.get( "remoteInterface.ipfilter", "" );
                            if( !newIpFilter.equals( ipFilter ) )
                            {
                                reloadIpFilter();
                            }
                        }
                    }
                    catch( IllegalStateException e )
                    {
                        // no configuration loaded
                    }
                }
            }
        } );

        // Loads the filter once at construction, so requests that arrive before any configuration
        // change are already filtered.
        reloadIpFilter();
    }

    @Override
    protected void service( final HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        try
        {
            // The cast assumes the Jetty Request class; in another container it fails and, like a
            // failing encoding call, is swallowed, so the request goes on with its default
            // encodings.
            request.setCharacterEncoding( "UTF-8" );
            ( (Request)request ).setQueryEncoding( "UTF-8" );
        }
        catch( Throwable e )
        {// ignore
        }

        LocalizedMessages.setLocaleFromRequest( request );

        try
        {
            // Used only when a RemoteWebUserInfo asks for login data below; it logs the problem
            // and writes a 500 page containing the stack trace to the given stream.
            RequestErrorHandler requestErrorHandler = new RequestErrorHandler()
            {
                @Override
                public void sendEngineErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable problem, OutputStream outputStream, Properties properties )
                {
                    BaseUtils.printStackTrace( problem );
                    if( response != null )
                    {
                        try
                        {
                            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                            outputStream.write( "<html><body><h1>500 INTERNAL SERVER ERROR</h1><pre>".getBytes() );
                            problem.printStackTrace( new PrintStream( outputStream ) );
                            outputStream.write( "</pre></body></html>".getBytes() );
                            outputStream.close();
                        }
                        catch( IOException e )
                        {// ignore
                        }
                    }
                }
            };

            final ProxyHttpServletRequest pRequest = new ProxyHttpServletRequest( request );
            // Creates the session if needed and sets a JSESSIONID cookie whose path is the context
            // path plus a slash, so the cookie covers the whole web application and not just this
            // servlet's path.
            HttpSession session = pRequest.getSession( true );
            {
                // set the session cookie for the whole context path
                Cookie cookie = new Cookie( "JSESSIONID", session.getId() );
                cookie.setPath( pRequest.getContextPath() + "/" );
                response.addCookie( cookie );
            }

            Configuration config = ConfigurationManager.getInstance().getCurrent();
            boolean enabled = false;
            try
            {
                // A missing configuration throws IllegalStateException, which leaves enabled false
                // and leads to the 404 page below.
                enabled = Boolean.valueOf( config.get( "remoteInterface.enabled", "false" ) );
            }
            catch( IllegalStateException e )
            {
                // remote interface enabled = false
            }
            if( !enabled )
            {
                // the remote interface is not enabled - send 404
                response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                try
                {
                    ServletOutputStream outputStream = response.getOutputStream();
                    outputStream.write( buildErrorPage( "The remote interface is not enabled.",
                                                        "It can be activated using the configuration manager.",
                                                        request.getParameterMap() ).getBytes() );
                    outputStream.close();
                }
                catch( IOException e )
                {
                }
                return;
            }
            else
            {
                // check if we're allowed to access the remote interface
                String remoteAddress = request.getRemoteAddr();
                boolean accessAllowed = isAddressAllowed( remoteAddress );
                // check if there's a "X-Forwarded-For"-header
                String forwardedHeader = request.getHeader( "X-Forwarded-For" );
                if( accessAllowed && forwardedHeader != null && forwardedHeader.trim().length() > 0 )
                {
                    // the last entry is the client address as added by the nearest proxy
                    remoteAddress = forwardedHeader.substring( forwardedHeader.lastIndexOf( ',' ) + 1 ).trim();
                    accessAllowed = isAddressAllowed( remoteAddress );
                }
                if( !accessAllowed )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Access denied for host address '" + remoteAddress + "'" );
                    }
                    response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                    try
                    {
                        ServletOutputStream outputStream = response.getOutputStream();
                        outputStream.write( buildErrorPage( "403 FORBIDDEN",
                                                            "Your client is not allowed to connect to the Remote-Interface.",
                                                            request.getParameterMap() ).getBytes() );
                        outputStream.close();
                    }
                    catch( IOException e )
                    {
                        // exception - don't send any data
                    }
                    return;
                }
            }

            // Path info of length 0 or 1 is stored as null, so the servlet name becomes the
            // class's simple name followed by -null for those requests.
            String pathInfo = request.getPathInfo();
            if( pathInfo != null && pathInfo.length() > 1 )
            {
                this.pathInfo.set( pathInfo );
            }
            else
            {
                this.pathInfo.set( null );
            }

            WebUserInfoOptions options = new WebUserInfoOptions( config );
            boolean validLoginConfig = WebUserInfoFactory.isValidLoginConfiguration( request, options );

            WebUserInfo userInfo = null;
            // A session attribute that cannot be read or cast, e.g. one of an incompatible class,
            // is dropped and treated as absent.
            try
            {
                userInfo = (WebUserInfo)session.getAttribute( "WebUserInfo" );
            }
            catch( Throwable e )
            {
                // the saved attribute can not be used
                userInfo = null;
                session.removeAttribute( "WebUserInfo" );
            }
            // With a valid login configuration the user is always resolved through the factory;
            // without one, a saved user is kept only if it is an administrator or a guest.
            if( validLoginConfig )
            {
                // Remove the saved WebUserInfo if it is an administrator without a user name
                if( ( userInfo != null && userInfo.getWebUserName() == null && userInfo.isSystemAdministrator() ) )
                {
                    session.removeAttribute( "WebUserInfo" );
                }

                // A false result ends the request here, without any further output from this
                // method.
                if( !WebUserInfoFactory.createWebUserInfo( request, response, options ) )
                {
                    return;
                }
                WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
                // A user without a name means the login is still pending: a RemoteWebUserInfo asks
                // the client for credentials, and any other kind gets a 403 page.
                if( webUserInfo.getWebUserName() == null )
                {
                    if( webUserInfo instanceof RemoteWebUserInfo )
                    {
                        ( (RemoteWebUserInfo)webUserInfo ).requestLoginData( request, response, new Properties(), requestErrorHandler );
                        return;
                    }
                    else
                    {
                        // the webUserInfo can't give us any login data
                        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
                        try
                        {
                            ServletOutputStream outputStream = response.getOutputStream();
                            outputStream.write( buildErrorPage( "403 FORBIDDEN", null, request.getParameterMap() ).getBytes() );
                            outputStream.close();
                        }
                        catch( IOException e )
                        {
                        }
                        return;
                    }
                }
            }
            else
            {
                // This branch also runs when nothing was saved in the session, so setWebUserInfo
                // may receive null.
                if( userInfo != null && !userInfo.isSystemAdministrator() && !( userInfo instanceof GuestWebUserInfo ) )
                {
                    // Remove WebUserInfo that is not compatible to the configuration
                    session.removeAttribute( "WebUserInfo" );
                }
                else
                {
                    // Restore saved WebUserInfo
                    WebUserInfoFactory.setWebUserInfo( userInfo );
                }

            }

            // Redirects to absolute paths get the http_server_port request parameter prepended
            // verbatim when it is present; e.g. a value X and the location /login give X/login.
            // Other locations pass unchanged.
            HttpServletResponseWrapper proxyResponse = new HttpServletResponseWrapper( response )
            {
                @Override
                public void sendRedirect( String location ) throws IOException
                {
                    if( location.startsWith( "/" ) )
                    {
                        String serverPort = request.getParameter( "http_server_port" );
                        if( serverPort != null )
                        {
                            location = serverPort + location;
                        }
                    }
                    super.sendRedirect( location );
                }
            };
            try
            {
                // The adhoc factory and services receive this servlet's context on every request;
                // a LinkageError means the adhoc classes are absent, and the step is skipped.
                IRequestHandlerFactory factory = IRequestHandlerFactory.getStaticInstance();
                factory.updatePathResovler( new ServletContextPathResolver( getServletContext() ) );
                LoginModule.setServletContext( getServletContext() );
                RenderService.INSTANCE.setContext( getServletContext() );
            }
            catch( final LinkageError e )
            {
                // Adhoc not available in this context
            }
            // A plain GET without serviceId is a page load rather than an Echo service call; if
            // the session already holds this servlet's container instance, the running application
            // is told to refresh its modules.
            if( request.getMethod().equals( "GET" ) && request.getParameter( "serviceId" ) == null )
            {
                // check if the module is active and should be refreshed
                Object instanceObject = session.getAttribute( "Echo2UserInstance:" + this.getServletName() );

                if( instanceObject instanceof ContainerInstance )
                {
                    final ContainerInstance contenerInstance = (ContainerInstance)instanceObject;
                    final ApplicationInstance applicationInstance = contenerInstance.getApplicationInstance();
                    if( applicationInstance != null )
                    {
                        final TaskQueueHandle taskQueue = applicationInstance.createTaskQueue();
                        // The input is processed in a one-off task queue, which the task removes
                        // itself after it has run, so queues do not pile up across page loads.
                        applicationInstance.enqueueTask( taskQueue, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Window defaultWindow = applicationInstance.getDefaultWindow();
                                if( defaultWindow != null )
                                {
                                    ContentPane content = defaultWindow.getContent();
                                    if( content != null )
                                    {
                                        content.processInput( MODULE_REFRESH_REQUESTED, "true" );
                                    }
                                }
                                applicationInstance.removeTaskQueue( taskQueue );
                            }
                        } );
                    }
                }
            }

            // The wrapped request and the redirect-rewriting response are handed on; Echo
            // dispatches to the registered services from here.
            super.service( pRequest, proxyResponse );
        }
        finally
        {
            // Runs on every exit, including the early returns above, so the user info set up for
            // this request is discarded on every path.
            WebUserInfoFactory.destroyWebUserInfo();
        }
    }

    private String buildErrorPage( String errorTitle, String errorMessage, Map<?, ?> parameter )
    {
        // For requests that carry serviceId only the title text is returned, without HTML.
        // Otherwise an HTML page is built, with the message after a line break only when it is
        // non-empty.
        if( parameter != null && parameter.containsKey( "serviceId" ) )
        {
            // do not return any data for any service request.
            return errorTitle;
        }
        return "<html><body><h1>" + errorTitle + "</h1>"
            + ( errorMessage != null && errorMessage.length() > 0 ? "<br>" + errorMessage : "" ) + "</body></html>";
    }

    /**
     * Called by the constructor and the configuration change listener. Reloads the ip filter configuration data.
     */
    private void reloadIpFilter()
    {
        // Reads from the current configuration; when that is null or throws IllegalStateException,
        // the previous filter and ipFilter value stay in effect.
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        if( config != null )
        {
            try
            {
                this.ipFilter = config.get( "remoteInterface.ipfilter", "" );
                parseIpFilter( ipFilter );
            }
            catch( IllegalStateException e )
            {// ignore
            }
        }
    }

    /**
     * Parse the <code>String</code> <code>value</code> and validate it. Store the parsed filter.
     * 
     * @param value the ip filter content, e.g. "203.0.113.4-203.0.113.16, -203.0.113.9"
     * @see #allowedAddresses
     * @see #deniedAddresses
     * @see #allowedRanges
     */
    private void parseIpFilter( String value )
    {
        // An empty filter only resets allowedAddresses to the EMPTY_ADDRESSES instance, which
        // isAddressAllowed treats by identity as allow-all; denied addresses and ranges are left
        // untouched.
        if( value == null || value.length() == 0 )
        {
            allowedAddresses = EMPTY_ADDRESSES;
        }
        else
        {
            // All whitespace is stripped first. The tokenizer also returns the commas as tokens;
            // those, and any other one-character tokens, fail the length check and are skipped.
            final String valueWithoutSpaces = value.replaceAll( "\\s", "" );
            StringList rAllowedAddresses = new StringList();
            StringList rDeniedAddresses = new StringList();
            final Vector<String[]> rAllowedRanges = new Vector<String[]>();

            StringTokenizer stTokens = new StringTokenizer( valueWithoutSpaces, ",", true );

            while( stTokens.hasMoreElements() )
            {
                final String rString1 = stTokens.nextToken().trim();
                if( rString1.length() > 1 )
                {
                    // is it a denied address
                    if( rString1.charAt( 0 ) == '-' )
                    {
                        if( rString1.length() > 1 )
                        {
                            rDeniedAddresses.addElement( rString1.substring( 1, rString1.length() ) );
                        }
                        continue; // with next entry
                    }
                    // is it an zone
                    if( rString1.indexOf( '-' ) != -1 )
                    {
                        String rIp1 = rString1.substring( 0, rString1.indexOf( '-' ) );
                        String rIp2 = rString1.substring( rString1.indexOf( '-' ) + 1, rString1.length() );
                        if( rIp2.indexOf( '-' ) != -1 )
                        {
                            // invalid entry
                            continue;
                        }
                        rAllowedRanges.add( new String[]{
                                rIp1, rIp2
                        } );
                        continue; // with next entry
                    }
                    // simple allowed address

                    rAllowedAddresses.addElement( rString1 );
                }
            }
            // All three fields are replaced together at the end, so after a parse they hold
            // entries from this value only.
            allowedAddresses = rAllowedAddresses.toArray();
            deniedAddresses = rDeniedAddresses.toArray();
            allowedRanges = new String[rAllowedRanges.size()][2];
            for( int i = 0; i < allowedRanges.length; i++ )
            {
                allowedRanges[i] = rAllowedRanges.elementAt( i );
            }
        }
    }

    /**
     * Checks if the given address is allowed to access the remote interface.
     * 
     * @param remoteAddress the InternetAddress
     * @return true, if the address is allowed
     */
    private boolean isAddressAllowed( String remoteAddress )
    {
        // Identity comparison: only the EMPTY_ADDRESSES instance set for an empty filter means
        // allow-all.
        if( allowedAddresses == EMPTY_ADDRESSES )
        {
            // everything is allowed
            return true;
        }

        try
        {
            // Order matters: denied entries are checked first, so a denied address is rejected
            // even if it also matches an allowed entry or a range.
            if( deniedAddresses != null && deniedAddresses.length > 0 )
            {
                for( int i = 0; i < deniedAddresses.length; i++ )
                {
                    if( IOFunctions.compareIPAdress( deniedAddresses[i], remoteAddress ) == 0 )
                    {
                        return false;
                    }
                    // Check for a leading part of the address, e.g. 192.168.1 for 192.168.1.5 but not for 192.168.10.5
                    if( isAddressPrefix( deniedAddresses[i], remoteAddress ) )
                    {
                        return false;
                    }
                }
            }
            if( allowedAddresses != null && allowedAddresses.length > 0 )
            {
                for( int i = 0; i < allowedAddresses.length; i++ )
                {
                    if( IOFunctions.compareIPAdress( allowedAddresses[i], remoteAddress ) == 0 )
                    {
                        return true;
                    }
                    // Check for a leading part of the address, e.g. 192.168.1 for 192.168.1.5 but not for 192.168.10.5
                    if( isAddressPrefix( allowedAddresses[i], remoteAddress ) )
                    {
                        return true;
                    }
                }
            }
            // Check for ip-zones
            for( int i = 0; i < allowedRanges.length; i++ )
            {
                int result = IOFunctions.compareIPAdress( allowedRanges[i][0], remoteAddress );
                if( result == 0 )
                {
                    return true;
                }
                int result1 = IOFunctions.compareIPAdress( allowedRanges[i][1], remoteAddress );
                if( result1 == 0 )
                {
                    return true;
                }
                if( result == -1 )
                {
                    if( result1 == 1 )
                    {
                        // In the Range - ok
                        return true;
                    }
                }
            }
        }
        catch( Throwable e )
        {
            // Any exception while comparing, e.g. from an entry that cannot be parsed, is logged
            // and denies access.
            BaseUtils.warning2( e );
            return false;
        }

        return false;
    }

    /**
     * Checks if the entry is the whole address or a leading part of it that ends at a separator.
     * 
     * @param entry the allowed or denied entry
     * @param address the address of the client
     * @return true, if the entry matches the address
     */
    private static boolean isAddressPrefix( String entry, String address )
    {
        if( !address.startsWith( entry ) || address.length() == entry.length() )
        {
            return address.equals( entry );
        }
        char last = entry.charAt( entry.length() - 1 );
        char next = address.charAt( entry.length() );
        return last == '.' || last == ':' || next == '.' || next == ':';
    }

    @Override
    public String getServletName()
    {
        // Includes the thread's path info, so the Echo session key built from this name, like the
        // one in service, differs per path info.
        return this.getClass().getSimpleName() + "-" + pathInfo.get();
    }

    /**
     * Creates a new {@link RemoteApplication} instance for this servlet.
     * 
     * @see nextapp.echo2.webcontainer.WebContainerServlet#newApplicationInstance()
     */
    @Override
    public ApplicationInstance newApplicationInstance()
    {
        // Called by Echo during the same request, so the thread-local still holds that request's
        // path info; the locale comes from the active connection's request.
        RemoteApplication remoteApplication = new RemoteApplication( pathInfo.get() );
        remoteApplication.setLocale( this.getActiveConnection().getRequest().getLocale() );
        return remoteApplication;
    }

    /**
     * Adapts the servlet context to the adhoc IPathResolver, so the request handler factory can
     * map paths to real file system paths.
     */
    private static class ServletContextPathResolver implements IPathResolver
    {
        private final ServletContext context;

        public ServletContextPathResolver( ServletContext context )
        {
            this.context = context;
        }

        @Override
        public String getRealPath( String path )
        {
            return context.getRealPath( path );
        }
    }

}
