package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.report.BaseUtils;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A collection of utilities for the servlet environment.
 */
@InternalApi
public class ServletUtils
{

    /**
     * Set on the first call and never reset, so every later call returns at once even if the first
     * load found nothing.
     */
    private static boolean configLoaded;

    /**
     * Gets all parameters of the {@link HttpServletRequest} as property.
     *
     * @param req the HttpServletRequest
     * @return properties
     */
    public static Properties getAllParameters( HttpServletRequest req )
    {
        // input: application/servlet parameter
        Properties cfg = new Properties();
        // Only the first value of a multi-valued parameter is kept, because getParameter returns
        // the first one. Null values are skipped because Properties rejects null values.
        Enumeration<?> names = req.getParameterNames();
        while( names.hasMoreElements() )
        {
            String paramName = (String)names.nextElement();
            String value = req.getParameter( paramName );
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Property:" + paramName + "=" + value );
            }
            if( value != null )
            {
                cfg.put( paramName, value );
            }
        }
        return cfg;
    }

    /**
     * Set the context specific properties to the given property set.
     * <p>
     * The following parameters are provided 1. http_server_port 2. http_server
     * 3. context 4. application_context
     * </p>
     *
     * @param req the HttpServletRequest
     * @param cfg the configuration
     */
    public static void setContextProperties( HttpServletRequest req, Properties cfg )
    {
        // extract server_port_number
        String serverBase = getSchemePrefix( req );
        String serverName = req.getServerName();
        String serverPort = String.valueOf( req.getServerPort() );

        // if we have a proxy we have to set address and port from the proxy
        String serverProto;
        // Behind a proxy the local request port is not the one the client used, so the port is
        // cleared. A port carried in a forwarded host header is split off further down.
        if( ( serverProto = req.getHeader( "X-Forwarded-Proto" ) ) != null )
        {
            serverBase = serverProto + "://";
            serverPort = "";
        }
        String forwardedHost;
        // Host precedence is X-Forwarded-Host, then X-Host, then X-Forwarded-Server. Only the
        // first two clear the port; X-Forwarded-Server keeps the request port.
        if( ( forwardedHost = req.getHeader( "X-Forwarded-Host" ) ) != null )
        {
            serverName = forwardedHost;
            serverPort = "";
        }
        else
        {
            String xhost;
            if( ( xhost = req.getHeader( "X-Host" ) ) != null )
            {
                serverName = xhost;
                serverPort = "";
            }
            else
            {
                String forward;
                if( ( forward = req.getHeader( "X-Forwarded-Server" ) ) != null )
                {
                    serverName = forward;
                }
            }
        }
        //[] is an IP6 literal, which can have ':' without explicit port
        boolean isIp6Literal = serverName.indexOf( ']' ) >= 0;
        //more than one ':'?  IP6 literal without port e.g. fe80::6464:a9ff:fe00:501
        boolean isOnly6 = serverName.indexOf( ':' ) != serverName.lastIndexOf( ':' );

        //If IP6 literal without []: add them now
        if( isOnly6 && !isIp6Literal )
        {
            serverName = '[' + serverName + ']';
        }

        // With brackets, the port colon is searched only after ']', so colons inside the literal
        // are never taken as a port separator.
        int index = serverName.indexOf( ']' );
        //if neither IP6 literal, nor without ':': look for last ':'
        index = index < 0 ? serverName.lastIndexOf( ':' ) : serverName.indexOf( ':', index );
        if( index != -1 )
        {
            //we found ':' -> port, separate host and port
            serverPort = serverName.substring( index + 1 );
            serverName = serverName.substring( 0, index );
        }
        // remove preceding white spaces(we had some spaces on application servers)(
        if( serverName != null )
        {
            // Trimming happens after the split, so surrounding spaces are removed from the host
            // but not from the port.
            serverName = serverName.trim();
        }
        try
        {
            StringBuffer url = new StringBuffer();
            url.append( serverBase ).append( serverName );
            if( serverPort.length() > 0 )
            {
                url.append( ':' ).append( serverPort );
            }
            storeServerAddress( cfg, url.toString() );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        // An existing non-empty "context" property wins over the path info. Either value gets a
        // leading '/', and an empty value stays empty.
        String context = cfg.getProperty( "context" );
        if( context == null || context.length() == 0 )
        {
            context = getPathInfoOrSlash( req );
        }
        // ensure for a correct url that each of the strings are starting
        // with '/' ! else it will not work (a:8080context) instead of
        // (a:8080/context).
        if( context.length() > 0 && !context.startsWith( "/" ) )
        {
            context = "/" + context;
        }
        String application_context = ProxyHttpServletRequest.getContextPath( req );
        cfg.put( "context", context );
        cfg.put( "application_context", application_context );
    }

    /**
     * Get a proper scheme prefix like http:// from the request.
     *
     * @param req the request
     * @return the scheme prefix
     */
    private static String getSchemePrefix( HttpServletRequest req )
    {
        String serverBase;
        // use http as default
        serverBase = "http://";
        try
        {
            //scheme is protocol, server_port not really needed here
            serverBase = req.getScheme() + "://";
        }
        catch( Exception ex )
        {
        }
        return serverBase;
    }

    /**
     * Stores the server address in the given properties as "http_server_port" (with a non default port) and "http_server" (without port).
     *
     * @param props the configuration parameter.
     * @param urlToServer the full url as string to the server. This contains scheme://host:port/...
     */
    private static void storeServerAddress( Properties props, String urlToServer )
    {
        //http_server_port is a URL to the server. An existing
        // property for this server port is used instead of the given URL.
        //It can happen, that this place set a wrong URL: for example with trailing port
        //if the port is the default port.
        String serverPort = props.getProperty( "http_server_port", urlToServer );

        int offset = serverPort.indexOf( ":" ) + 3;
        // worst case: http://[ip6]:port
        int lastIndex = serverPort.indexOf( ']', offset );
        // if neither IP6 literal, nor w/o ':': look for last ':'
        lastIndex = lastIndex < 0 ? serverPort.indexOf( ":", offset ) : serverPort.indexOf( ":", lastIndex );

        String serverName = null;
        if( lastIndex != -1 )
        {
            // we found a port in the address
            serverName = serverPort.substring( 0, lastIndex );
            // The default port is dropped only when the whole string ends with it, so a URL with a
            // path after ":80" keeps its port.
            if( serverPort.startsWith( "http://" ) && serverPort.endsWith( ":80" ) )
            {
                //be as original as possible
                serverPort = serverName;
            }
            else if( serverPort.startsWith( "https://" ) && serverPort.endsWith( ":443" ) )
            {
                serverPort = serverName;
            }
        }
        else
        {
            // we found no port number
            serverName = serverPort;
        }
        props.put( "http_server_port", serverPort );
        props.put( "http_server", serverName );
    }

    /**
     * @param req The request
     * @return The pathinfo of request starting with "/" or an empty string if none has been set.
     */
    private static String getPathInfoOrSlash( HttpServletRequest req )
    {
        String path = req.getPathInfo();
        if( path == null )
        {
            path = "";
        }
        if( path.length() > 0 && path.charAt( 0 ) != '/' )
        {
            path = "/" + path;
        }
        return path;
    }


    /**
     * Load the configuration from the web.xml.
     *
     * @param pConfig the servlet configuratino
     */
    public static void loadConfigurationFromWebXml( ServletConfig pConfig )
    {
        // The flag is set before any work, so a failed load is not retried on a later call.
        if( configLoaded )
        {
            return;
        }
        configLoaded = true;
        ServletContext context = pConfig.getServletContext();
        // Expected form is scope/name, e.g. "USER/name". A value without '/' skips this block, and
        // only the properties file parameter below is used.
        String config = context.getInitParameter( "clearreports.config" );
        if( config != null )
        {
            try
            {
                int offset;
                ConfigurationManager cm = ConfigurationManager.getInstance();
                if( ( offset = config.indexOf( '/' ) ) != -1 )
                {
                    String strScope = config.substring( 0, offset );
                    // scope 2 for "USER", else scope 1; scope 4 if the chosen scope is neither readable nor writeable
                    int scope = ( strScope.equalsIgnoreCase( "USER" ) ) ? 2 : 1;
                    if( !ConfigurationManager.isReadable( scope ) && !ConfigurationManager.isWriteable( scope ) )
                    {
                        scope = 4;
                    }
                    String name = config.substring( offset + 1 );
                    Configuration cfg = cm.get( scope, name );

                    // When the configuration is missing, "configuration_<name>.xml" is imported
                    // from the class path into the current scope. If that yields nothing, the next
                    // scope (1, 2, 4) is tried. The loop ends when the resource is absent, a
                    // configuration is found, or scope 4 has been tried. The resource is reopened
                    // on each pass.
                    while( cfg == null )
                    {
                        ClassLoader loader = BaseUtils.class.getClassLoader();
                        InputStream in = loader.getResourceAsStream( "configuration_" + name + ".xml" );
                        if( in == null )
                        {
                            break;
                        }
                        try
                        {
                            if( BaseUtils.isInfo() )
                            {
                                BaseUtils.info( "Import Servlet Configuration: " + name );
                            }
                            // A non-writable scope only logs and then falls through to the next
                            // scope.
                            if( !ConfigurationManager.isWriteable( scope ) )
                            {
                                if( BaseUtils.isError() )
                                {
                                    BaseUtils.error( "Could not create specified configuration in non writable scope '"
                                        + ConfigurationManager.getScopeName( scope ) + "': " + name );
                                }
                            }
                            else
                            {
                                boolean emptyStream = in.available() == 0;
                                cm.importFromStream( scope, name, in );
                                cfg = cm.get( scope, name );
                            }
                        }
                        catch( Throwable e )
                        {
                            if( BaseUtils.isError() )
                            {
                                BaseUtils.error( "Could not create specified configuration: " + name );
                            }
                        }
                        finally
                        {
                            // Runs on every path, including a failed import, before the scope
                            // changes.
                            in.close();
                        }
                        if( cfg != null )
                        {
                            break;
                        }
                        // not imported: try the next scope, 1 -> 2 -> 4
                        if( scope == 1 )
                        {
                            scope = 2;
                        }
                        else if( scope == 2 )
                        {
                            scope = 4;
                        }
                        else
                        {
                            break;
                        }
                        cfg = cm.get( scope, name );
                    }
                    // This is called even when cfg is null. In that case the error below is logged
                    // and the properties file is used.
                    cm.setCurrent( cfg );

                    if( cfg != null )
                    {
                        BaseUtils.info( "Using the configuration :" + ConfigurationManager.getScopeName( cfg.getScope() )
                            + "/" + cfg.getName() );
                        // A found configuration ends the method, so the properties file parameter
                        // is then ignored.
                        return;
                    }
                    else
                    {
                        BaseUtils.error( "Configuration " + ConfigurationManager.getScopeName( scope ) + "/" + name +
                            " could not be found! Creating a default, temporary(!) Tallyleaf configuration called <temporary default>." );
                    }
                }
            }
            catch( Exception ex )
            {
                BaseUtils.error( "Problem in setting the configuration." );
                BaseUtils.error( ex );
            }
        }
        // Reached when there is no scoped configuration: the parameter is absent or lacks '/',
        // nothing was found, or an exception occurred.
        String configurationFile = context.getInitParameter( "clearreports.configfile" );
        if( configurationFile != null && configurationFile.length() > 0 )
        {
            BaseUtils.info( "Using properties file for the configuration :" + configurationFile );
            ClearReportsUtils.loadConfigurationFile( configurationFile );
        }

    }


    /**
     * Gets the ServletContext instance.
     *
     * @return the context.
     */
    public static ServletContext getServletContext()
    {
        return com.inet.shared.servlet.ServletUtils.getServletContext();
    }

    /**
     * Get the servlet specific resource.
     *
     * @param pFileName the resource name
     * @return the URL
     * @throws MalformedURLException in case of a problem.
     */
    public static URL getServletResource( String pFileName ) throws MalformedURLException
    {
        ServletContext servletContext = getServletContext();
        URL url;
        // A name under lib/ or core/ is first looked up by its base name in /WEB-INF/lib. For
        // example, "lib/x.jar" tries "/WEB-INF/lib/x.jar" and then "/lib/x.jar". The result is
        // null when neither exists.
        if( pFileName.startsWith( "lib/" ) || pFileName.startsWith( "core/" ) )
        {
            String name = new File( pFileName ).getName();
            // first try to locate the file in the lib folder
            url = servletContext.getResource( "/WEB-INF/lib/" + name );
            if( url == null )
            {
                url = servletContext.getResource( "/" + pFileName );
            }
        }
        else
        {
            url = servletContext.getResource( "/" + pFileName );
        }
        return url;
    }
}
