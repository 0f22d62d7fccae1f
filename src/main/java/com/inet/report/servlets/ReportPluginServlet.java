package com.inet.report.servlets;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigValue;
import com.inet.config.LicenseInfo;
import com.inet.error.BaseErrorCode;
import com.inet.error.BaseException;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PromptRequestWarning;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportKeyFactory;
import com.inet.report.Utils;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.statistic.Accumulator;
import com.inet.report.util.ServletUtils;
import com.inet.report.util.PropertyUtils;
import com.inet.report.util.WebUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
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
 * Plugin servlet to provide the report servlet. The report servlet is a servlet used to generate report result and
 * report configuration pages for reports.
 */
@InternalApi
public class ReportPluginServlet extends HttpServlet implements PluginServlet, PropertiesChecker {

    /** Allowed client adresses from license key or null */
    private static CopyOnWriteArraySet<String> allowedClients;

    /** Number of allowed clients */
    private static int maxClients;

    /** The license key */
    private static ConfigValue<String> licenseKeyValue;

    /** {@link PluginServlet} containing the repository servlet or null if not initialized */
    private PluginServlet repositoryServlet;

    /** true if the repositry servlet is initialized */
    private boolean repositoryInitialized;

    /** Property checker to check properties passed */
    private static PropertiesChecker propertiesChecker;

    private static ConfigValue<String> propertyCheckerValue;

    @Override
    @Nonnull
    public String getPathSpec() {
        return "/"; // the path is not clear and "/" will handle all root request.
    }

    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        LogManager.getLogger( "Reporting" ); // init logger

        if( propertyCheckerValue == null ) {
            propertyCheckerValue = new ConfigValue<String>( ConfigKey.PROPERTY_CHECKER ) {
                @Override
                protected void setValue( @Nullable String value ) throws IllegalArgumentException {
                    super.setValue( value );

                    String className = value;
                    propertiesChecker = ServerPluginManager.getInstance().getOptionalInstance(
                            PropertiesChecker.class );
                    if( propertiesChecker == null ) {
                        propertiesChecker = Utils.propertiesChecker;
                        className = className.trim();
                        if( !className.isEmpty() ) {
                            try {
                                propertiesChecker = (PropertiesChecker)LoaderUtils.classForName( className,
                                        PropertiesChecker.class ).newInstance();
                            } catch( Throwable e ) {
                                if( BaseUtils.isWarning() ) {
                                    BaseUtils.warning( "[PropertiesChecker] could not load class \"" + className
                                            + "\" reason:" + e.getClass().getName() );
                                }
                            }
                        }
                    }
                    if( propertiesChecker != null && BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[PropertiesChecker] using class \""
                                + propertiesChecker.getClass().getName() + "\"" );
                    }
                }
            };
        }

        if( licenseKeyValue == null ) {
            licenseKeyValue = new ConfigValue<String>( ConfigKey.LICENSEKEY ) {
                @SuppressWarnings( "unchecked" )
                @Override
                protected void setValue( @Nullable String value ) throws IllegalArgumentException {
                    List<LicenseInfo> infos = new ConfigKeyParser().validate( value );
                    for( LicenseInfo info : infos ) {
                        if( info.isValid() ) {
                            // check client count
                            String clientsStr = (String)info.getAttributes().get( "clientcount" );
                            if( clientsStr != null ) {
                                // clientcount available
                                allowedClients = new CopyOnWriteArraySet<String>();
                                maxClients = Integer.parseInt( clientsStr );
                            } else {
                                String standalone = (String)info.getAttributes().get( "standalone" );
                                if( Boolean.parseBoolean( standalone ) ) {
                                    allowedClients = new CopyOnWriteArraySet<String>();
                                    try {
                                        // add loopback addresses to allow IPv4 and IPv6
                                        allowedClients.add( "localhost" );
                                        allowedClients.add( "127.0.0.1" );
                                        allowedClients.add( "127.0.1.1" );
                                        allowedClients.add( IOFunctions.normalizeIPv6( "::1" ) );
                                        // add addresses and hostnames of local ip addresses
                                        InetAddress thisIp = InetAddress.getLocalHost();
                                        allowedClients.add( thisIp.getHostName().toLowerCase() );
                                        allowedClients.add( thisIp.getHostAddress().toLowerCase() );
                                        Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
                                        while( ifs.hasMoreElements() ) {
                                            Enumeration<InetAddress> addrs = ifs.nextElement().getInetAddresses();
                                            while( addrs.hasMoreElements() ) {
                                                thisIp = addrs.nextElement();
                                                allowedClients.add( thisIp.getHostAddress().toLowerCase() );
                                            }
                                        }
                                    } catch( Exception e ) {
                                            // ignore
                                    }
                                    maxClients = allowedClients.size();
                                } else {
                                    allowedClients = null;
                                    maxClients = 0;
                                }
                            }
                            return;
                        }
                    }
                    // no valid license key do nothing
                }
            };
        }

        // read configuration from web.xml
        ServletUtils.loadConfigurationFromWebXml( config );
    }

    /**
     * Search for a {@link PluginServlet} with the path "/repository", which is the repository servlet.
     */
    private synchronized void initRepositoryServlet() {
        if( repositoryInitialized ) {
            return;
        }
        repositoryInitialized = true;
        List<PluginServlet> servletList = ServerPluginManager.getInstance().get( PluginServlet.class );
        for( PluginServlet servlet : servletList ) {
            if( servlet.getPathSpec().equals( "/repository" ) ) {
                repositoryServlet = servlet;
                return;
            }
        }
        BaseUtils.error( "Repository can't init." );
    }

    @Override
    public void destroy() {
        BaseUtils.info( "Servlet destroy called" );
        // Unregister the repo url handler protocol
        try {
            Field handlersField = URL.class.getDeclaredField( "handlers" );
            if( handlersField != null ) {
                handlersField.setAccessible( true );
                Object handlersProto = handlersField.get( null );
                if( handlersProto instanceof Hashtable ) {
                    Hashtable<?, ?> handlers = (Hashtable<?, ?>)handlersProto;
                    handlers.remove( "repo" );
                }
            }
        } catch( Throwable e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "Could not deregister repo protocol." );
                BaseUtils.error( e );
            }
        }

        Engine.shutdown();
        super.destroy();
    }

    /**
     * Executes the report request and writes the result into the http response.
     *
     * @param properties the properties
     * @param request The http request object
     * @param response the http response object to answer to
     * @throws Exception Any exception which could happen while generating the report.
     */
    public void doExecRequest( Properties properties, HttpServletRequest request, HttpServletResponse response )
            throws Exception {
        WebUtils.execRequestCache( request, response, response.getOutputStream(), properties, this );
    }

    /**
     * Writes an html page into the response stream. It uses also some parameters from the url for the html output.
     *
     * @param props the properties
     * @param request The http request object
     * @param response the http response object to answer to
     * @throws IOException if an write exception occured
     * @throws ReportException if the html page properties are not valid
     * @throws ServletException thrown by ErrorPages.writeHtmlPage()
     */
    public void doWriteHtmlPage( Properties props, HttpServletRequest request, HttpServletResponse response )
            throws IOException, ReportException, ServletException {
        response.setContentType( "text/html" );
        String relevantParams = ReportKeyFactory.getRelevantParamsNoSort( props );
        // build the request url
        props.put( "report", props.getProperty( "http_server_port" ) //
                + props.getProperty( "application_context", "" ) //
                + props.getProperty( "context", "/" ) + "?" + relevantParams );

        try {
            checkHtmlPageProperties( props );
        } catch( Exception e ) {
            BaseUtils.warning( "Could not check HTML properties:" );
            BaseUtils.printStackTrace( e );
            throw new ReportException( String.valueOf( e.getMessage() ), 0 );
        }
        WebUtils.writeHtmlPage( request, response, response.getOutputStream(), props );
    }

    /**
     * Check if the client limit of different clients from a license key has been reached
     *
     * @param clientAddress the address of the client
     * @throws ReportException if the client limit has reached.
     */
    private static final void checkClientLimit( String clientAddress ) throws ReportException {
        if( allowedClients != null ) {
            if( clientAddress.indexOf( ':' ) >= 0 ) {
                // normalize ipv6 address
                clientAddress = IOFunctions.normalizeIPv6( clientAddress );
            }
            if( !allowedClients.contains( clientAddress ) ) {
                // Add the client to the set of clients
                allowedClients.add( clientAddress );
                if( allowedClients.size() > maxClients ) {
                    allowedClients.remove( clientAddress );
                    String c = allowedClients.toString();
                    throw ReportExceptionFactory.createReportException( ErrorCode.MaxClients,
                            LicenseKeyInfo.getCurrent().getLicenseText(), c, clientAddress );
                }
            }
        }
    }

    /**
     * Hook to allow customization before the properties are used by the report.
     *
     * @param request http request client to server
     * @param response server to client
     * @param properties Shall all parameters of the http-Request
     * @throws ServletException may be thrown by overriding implementations
     * @throws IOException may be thrown by overriding implementations
     */
    public void afterPropertiesStoredHook( HttpServletRequest request, HttpServletResponse response,
            Properties properties ) throws ServletException, IOException {
        // can be overwritten
    }

    @Override
    public void checkProperties( Properties properties, Object request ) throws ReportException {
        if( propertiesChecker != null ) {
            propertiesChecker.checkProperties( properties, request );
        }
    }

    @Override
    public void checkProperties( Engine engine, Properties properties, Object request ) throws ReportException {
        if( propertiesChecker != null ) {
            propertiesChecker.checkProperties( engine, properties, request );
        }
    }

    @Override
    public void checkHtmlPageProperties( Properties properties ) throws ReportException {
        if( propertiesChecker != null ) {
            propertiesChecker.checkHtmlPageProperties( properties );
        }
    }

    /*
     * Implementation of HttpServlet plugin interface
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException {

        // redirect all repository traffic to the repository servlet
        String method = request.getMethod();
        if( method.equals( "OPTIONS" ) || method.equals( "PROPFIND" )
                || request.getRequestURI().startsWith( request.getContextPath() + "/repository" ) ) {
            if( !repositoryInitialized ) {
                initRepositoryServlet();
            }
            if( repositoryServlet != null ) {
                repositoryServlet.service( request, response );
                return;
            }
        }
        if( method.equals( "HEAD" ) ) {
            if( request.getRequestURI().endsWith( "/reportserver" ) ) {
                // answer that there is a report servlet at this path
                response.setStatus( HttpServletResponse.SC_NO_CONTENT );
                return;
            }
        }

        Accumulator.incTotalRequest();
        Properties properties = ServletUtils.getAllParameters( request );
        PropertyUtils.checkForDisabledUrlParameters( properties );
        try {
            ReportKeyFactory.decodeProps( properties );
        } catch( Exception e ) {
            // Exceptions occurred on ReportKeyFactory.decodeProps
            BaseUtils.printStackTrace( e );
        }

        // Now add some information to the properties what can not be given as argument but is useful
        // So they are added into the properties map.
        String cookie = request.getHeader( "Cookie" );
        if( cookie != null && cookie.length() > 0 ) {
            properties.put( "cookie", cookie );
        }
        ServletUtils.setContextProperties( request, properties );

        // cut the context path from the "report"
        String contextPath = properties.getProperty( "application_context", "" );
        String report = properties.getProperty( "report" );
        if( report != null && !contextPath.isEmpty() && report.startsWith( contextPath ) ) {
            properties.put( "report",
                    report.substring( contextPath.length() + ( contextPath.endsWith( "/" ) ? 0 : 1 ) ) );
        }

        if( properties.getProperty( "locale", "" ).length() == 0 ) {
            if( request.getHeader( "accept-language" ) != null ) {
                String acceptLanguage = request.getHeader( "accept-language" );
                // use only the first language of the accept-language header with e.g.:
                // accept-language: de-de,de;q=0.8,en-us;q=0.5,en;q=0.3
                if( acceptLanguage != null ) {
                    properties.put( "locale", acceptLanguage.split( "," )[0] );
                }
            }
        }

        // first create the servlet and execute the request.
        try {
            // create a WebUserInfo for this request/response.
            if( !WebUserInfoFactory.createWebUserInfo( request, response ) ) {
                // a possible redirection can be handled now
                return;
            }
            // Check here the maximum number of clients (long life).
            String clientAdress = request.getHeader( "X-Forwarded-For" );
            if( clientAdress == null ) {
                clientAdress = request.getRemoteAddr();
            }
            clientAdress = clientAdress.toLowerCase();
            properties.put( "clientadress", clientAdress );

            // hook for inheriting classes that handle some properties by themselves.
            afterPropertiesStoredHook( request, response, properties );

            Utils.listProperties( properties, "after properties stored" );

            String reportName = properties.getProperty( "report" );
            String reports = properties.getProperty( "reports" ); // an alternative to "report"
            if( reportName != null || reports == null ) {
                String ext = Utils.convertExtensionToInit( properties );
                if( reportName == null && !ext.equals( "rpt" ) && !ext.equals( "jsp" ) && !ext.equals( "xml" )
                        && properties.getProperty( "init" ) == null ) {
                    // no report is specified: the root servlet of the web server answers (the module selection), as for
                    // every path without servlet
                    PluginServlet rootServlet = PluginDispatcherServlet.getRootServlet( request );
                    if( rootServlet != null ) {
                        rootServlet.service( request, response );
                    } else {
                        ServletErrorHandler.sendErrorPage( request, response, new BaseException( BaseErrorCode.AccessDeniedOrFileNotExists, (Throwable)null, request.getRequestURI() ) );
                    }
                    return;
                }
            }
            checkClientLimit( request.getRemoteAddr().toLowerCase() );

            // count the number of report requests this does not count for the start page or other request of html
            // resources.
            Accumulator.incReportRequest();

            if( Utils.decodeContentTypeAndFormat( properties ) ) {
                // execute the report
                doExecRequest( properties, request, response );
            } else {
                // Show an page with the resolved parameters.
                //password need to be encrypted before writing if used.
                String password = properties.getProperty( "password", null );
                if( password != null ) {
                    properties.put( "password", BaseUtils.encrypt( password ) );
                }
                doWriteHtmlPage( properties, request, response );
            }
        } catch( PromptRequestWarning e ) {
            WebUtils.sendEngineErrorPage( request, response, e, response.getOutputStream(), properties );
        } catch( Exception e ) {
            WebUtils.sendEngineErrorPage( request, response, e, response.getOutputStream(), properties );
        } finally {
            WebUserInfoFactory.destroyWebUserInfo();
        }
    }
}
