package com.inet.report.servlets;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigValue;
import com.inet.config.LicenseInfo;
import com.inet.error.BaseErrorCode;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportKeyFactory;
import com.inet.report.ReportServerSetup;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.statistic.Accumulator;
import com.inet.report.util.WebUtils;
import com.inet.report.util.ParameterFilter;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that handles report requests.
 */
@InternalApi
public class ReportPluginServlet extends HttpServlet implements PluginServlet
{
    private static CopyOnWriteArraySet<String> allowedAddresses;

    private static int maxClients;

    private static ConfigValue<String> licenseKey;

    private PluginServlet repositoryServlet;

    private boolean repositoryInitialized;

    /**
     * Get the path spec
     *
     * @return path spec always "/report".
     * @see PluginServlet#getPathSpec()
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/report";
    }

    /**
     * Initialize the servlet with configuration parameters from web.xml
     *
     * @param config the servlet configuration
     * @throws ServletException if initialization fails
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        ServletUtils.setServletContext( config.getServletContext() );

        // init the logger after the servlet context was stored
        LogManager.getLogger( "Reporting" );

        if( licenseKey == null )
        {
            new Thread( "ReportPluginServlet.init" )
            {
                @Override
                public void run()
                {
                    ReportServerSetup.initServer();

                    // check license
                    licenseKey = new ConfigValue<String>( ConfigKey.LICENSEKEY )
                    {
                        @SuppressWarnings( { "unchecked", "rawtypes" } )
                        @Override
                        protected void setValue( @Nullable String value ) throws IllegalArgumentException
                        {
                            ConfigKeyParser parser = new ConfigKeyParser();
                            List<LicenseInfo> infos = (List<LicenseInfo>)(List)parser.validate( value );
                            for( LicenseInfo li : infos )
                            {
                                if( li.isValid() )
                                {
                                    String clientcount = (String)li.getAttributes().get( "clientcount" );
                                    if( clientcount != null )
                                    {
                                        allowedAddresses = new CopyOnWriteArraySet<String>();
                                        maxClients = Integer.parseInt( clientcount );
                                    }
                                    else
                                    {
                                        String standalone = (String)li.getAttributes().get( "standalone" );
                                        if( Boolean.parseBoolean( standalone ) )
                                        {
                                            allowedAddresses = new CopyOnWriteArraySet<String>();
                                            try
                                            {
                                                allowedAddresses.add( "localhost" );
                                                allowedAddresses.add( "127.0.0.1" );
                                                allowedAddresses.add( "127.0.1.1" );
                                                allowedAddresses.add( IOFunctions.normalizeIPv6( "::1" ) );
                                                InetAddress inetAddress = InetAddress.getLocalHost();
                                                allowedAddresses.add( inetAddress.getHostName().toLowerCase() );
                                                allowedAddresses.add( inetAddress.getHostAddress().toLowerCase() );

                                                Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                                                while( nets.hasMoreElements() )
                                                {
                                                    Enumeration<InetAddress> addresses = nets.nextElement().getInetAddresses();
                                                    while( addresses.hasMoreElements() )
                                                    {
                                                        InetAddress address = addresses.nextElement();
                                                        allowedAddresses.add( address.getHostAddress().toLowerCase() );
                                                    }
                                                }
                                            }
                                            catch( Exception e )
                                            {
                                                // ignore
                                            }
                                            maxClients = allowedAddresses.size();
                                        }
                                        else
                                        {
                                            allowedAddresses = null;
                                            maxClients = 0;
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                    };
                }
            }.start();
        }

        // load the configuration from web.xml
        com.inet.report.util.ServletUtils.loadConfigurationFromWebXml( config );
    }

    private synchronized void initRepository()
    {
        if( repositoryInitialized )
        {
            return;
        }
        repositoryInitialized = true;
        List<PluginServlet> pluginServlets = ServerPluginManager.getInstance().get( PluginServlet.class );
        for( PluginServlet servlet : pluginServlets )
        {
            if( servlet.getPathSpec().equals( "/repository" ) )
            {
                repositoryServlet = servlet;
                return;
            }
        }
        BaseUtils.error( "Repository can't init." );
    }

    /** {@inheritDoc} */
    @Override
    public void destroy()
    {
        BaseUtils.info( "Servlet destroy called" );
        Engine.shutdown();
        super.destroy();
    }


    /**
     * Overwrite this method, if you want to handle the request yourself from here.
     * Please note - since this method (like the whole servlet service) is executed inside
     * a try-catch block and (if something happens) the "internal error" page is send to the user,
     * it is recommended that this method handles its exceptions itself.
     *
     * @param props the request properties
     * @param req the request of the client
     * @param resp the response to the client
     * @throws Exception if an error occurs
     */
    public void doExecRequest( Properties props, HttpServletRequest req, HttpServletResponse resp ) throws Exception
    {
        PropertiesChecker propertiesChecker = PropertiesCheckerConfig.propertiesChecker.get();
        WebUtils.executeRequest( req, resp, resp.getOutputStream(), props, propertiesChecker );
        return;
    }

    /**
     * Overwrite this method, if you want to handle the request yourself from here.
     * Please note - since this method (like the whole servlet service) is executed inside
     * a try-catch block and (if something happens) the "internal error" page is send to the user,
     * it is recommended that this method handles its exceptions itself.
     *
     * @param props the request properties
     * @param req the request of the client
     * @param resp the response to the client
     * @throws IOException if writing the response fails
     * @throws ReportException if the HTML properties could not be checked
     * @throws ServletException if the request could not be handled
     */
    public void doWriteHtmlPage( Properties props, HttpServletRequest req, HttpServletResponse resp )
            throws IOException, ReportException, ServletException
    {
        resp.setContentType( "text/html" );
        String relevantParams = ReportKeyFactory.getRelevantParamsNoSort( props );
        String sPort = props.getProperty( "http_server_port" );
        String sContext = props.getProperty( "application_context", "" );
        props.put( "report", sPort + sContext + props.getProperty( "context", "/" ) + "?" + relevantParams );
        try
        {
            PropertiesChecker propertiesChecker = PropertiesCheckerConfig.propertiesChecker.get();
            if( propertiesChecker != null )
            {
                propertiesChecker.checkHtmlPageProperties( props );
            }
        }
        catch( Exception ex )
        {
            BaseUtils.warning( "Could not check HTML properties:" );
            BaseUtils.printStackTrace( ex );
            throw new ReportException( String.valueOf( ex.getMessage() ), 0 );
        }
        WebUtils.writeHtmlPage( req, resp, resp.getOutputStream(), props );
    }

    /**
     * Check the client address againts the maximum clients allowed for the license.
     * @param address the address of the client
     * @throws ReportException if there are to many clients
     */
    private final static void checkClientAddress( String address ) throws ReportException
    {
        if( allowedAddresses != null )
        {
            if( address.indexOf( ':' ) >= 0 )
            {
                address = IOFunctions.normalizeIPv6( address );
            }
            if( !allowedAddresses.contains( address ) )
            {
                allowedAddresses.add( address );
                if( allowedAddresses.size() > maxClients )
                {
                    allowedAddresses.remove( address );
                    String list = allowedAddresses.toString();
                    String contact = ( (ApplicationDescription)ServerPluginManager.getInstance()
                            .getSingleInstance( ApplicationDescription.class ) ).getDefaultSupportAddress();
                    throw ReportExceptionFactory.createReportException( BaseErrorCode.MaxClients,
                                                                        LicenseKeyInfo.getCurrent().getLicenseText(), list,
                                                                        address, contact );
                }
            }
        }
    }

    /**
     * Extension point to access and modify the request and the property settings before the {@link WebUtils} read them. 
     * @param req the request object that contains the request the client made of the servlet
     * @param res the response object that contains the response the servlet returns to the client
     * @param props the input properties
     * @throws ServletException if the request could not be handled
     * @throws IOException if an input or output error is detected
     */
    public void afterPropertiesStoredHook( HttpServletRequest req, HttpServletResponse res, Properties props )
            throws ServletException, IOException
    {
    }

    /** {@inheritDoc} */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        // First handle the repository servlets
        String method = req.getMethod();
        if( method.equals( "OPTIONS" ) || method.equals( "PROPFIND" )
            || req.getRequestURI().startsWith( req.getContextPath() + "/repository" ) )
        {
            if( !repositoryInitialized )
            {
                initRepository();
            }
            if( repositoryServlet != null )
            {
                repositoryServlet.service( req, res );
                return;
            }
        }
        if( method.equals( "HEAD" ) && req.getRequestURI().endsWith( "/reportserver" ) )
        {
            res.setStatus( HttpServletResponse.SC_NO_CONTENT );
            return;
        }

        // read parameters
        Accumulator.incTotalRequest();
        Properties props = ServletUtils.getAllParameters( req );
        ParameterFilter.filterParameters( props );

        // decode keys
        try
        {
            ReportKeyFactory.decodeProps( props );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }

        String cookie = req.getHeader( "Cookie" );
        if( cookie != null && cookie.length() > 0 )
        {
            props.put( "cookie", cookie );
        }

        // set context properties
        com.inet.report.util.ServletUtils.setContextProperties( req, props );
        props.put( "locale", ClientLocale.getThreadLocale().toString() );

        // execute command
        try
        {
            afterPropertiesStoredHook( req, res, props );
            // derive the export format from the report name
            ReportUrlResolver.logProperties( props, "after properties stored" );
            ReportUrlResolver.normalizeReportProperty( props );

            checkClientAddress( SessionStore.getRemoteAddr() );

            Accumulator.incReportRequest();

            if( ReportServerSetup.applyExportFormat( props ) )
            {
                doExecRequest( props, req, res );
            }
            else
            {
                String password = props.getProperty( "password", null );
                if( password != null )
                {
                    props.put( "password", RDC.encrypt( password ) );
                }
                doWriteHtmlPage( props, req, res );
            }
        }
        catch( Exception ex )
        {
            ServletErrorHandler.sendErrorPage( req, res, ex );
        }
    }

}
