/*
 * Turns servlet requests and the web application's init parameters into settings. getAllParameters
 * copies request parameters into Properties. setContextProperties builds a server URL from the
 * request and any proxy headers, then passes it to setServer, which stores "http_server_port" and
 * "http_server", and it also stores "context" and "application_context".
 * loadConfigurationFromWebXml runs only on its first call, guarded by a static flag; it registers
 * the servlet context and then imports a properties file or selects a named configuration, falling
 * back across scopes. getServletResource resolves file paths against the servlet context.
 */
package com.inet.report.util;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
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
 * Utilities for servlet requests.
 *
 */
public class ServletUtils
{

    /**
     * Set on the first call of loadConfigurationFromWebXml and never cleared, so every later call
     * returns at once without touching the configuration again.
     */
    private static boolean configLoadedFromXml;

    /**
     * Get all parameters of a HTTP request and produces the {@link Properties}.
     *
     * @param request The given Request
     * @return The {@link Properties} with all parameters of the Request
     */
    public static Properties getAllParameters( HttpServletRequest request )
    {
        Properties result = new Properties();
        Enumeration<?> enu = request.getParameterNames();
        while( enu.hasMoreElements() )
        {
            String key = (String)enu.nextElement();
            String value = request.getParameter( key );
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Property:" + key + "=" + value );
            }
            // Parameters whose value is null are skipped, because Properties, being a Hashtable,
            // throws a NullPointerException on a null value.
            if( value != null )
            {
                result.put( key, value );
            }
        }
        return result;
    }

    /**
     * Sets the context properties in a properties object.
     *
     * @param request the request
     * @param props the properties object
     */
    public static void setContextProperties( HttpServletRequest request, Properties props )
    {
        String sURL = null;
        String sServer;
        String sPort;
        String scheme = getScheme( request );
        String sContext;
        String sApplicationContext = null;

        sServer = request.getServerName();
        sPort = String.valueOf( request.getServerPort() );

        // A forwarded scheme replaces the request scheme and clears the port, because the local
        // server port does not apply to the proxy's scheme; a port may still come back from a host
        // header below.
        String urlScheme = request.getHeader( "X-Forwarded-Proto" );
        if( urlScheme != null )
        {
            scheme = urlScheme + "://";
            sPort = "";
        }

        // The host is taken from the first present header in the order X-Forwarded-Host, X-Host,
        // X-Forwarded-Server. The first two clear the port, but X-Forwarded-Server keeps the
        // request's own port.
        urlScheme = request.getHeader( "X-Forwarded-Host" );
        if( urlScheme != null )
        {
            sServer = urlScheme;
            sPort = "";
        }
        else
        {
            urlScheme = request.getHeader( "X-Host" );
            if( urlScheme != null )
            {
                sServer = urlScheme;
                sPort = "";
            }
            else
            {
                urlScheme = request.getHeader( "X-Forwarded-Server" );
                if( urlScheme != null )
                {
                    sServer = urlScheme;
                }
            }
        }

        // A host with two or more colons and no ']' is taken as a bare IPv6 address and wrapped in
        // brackets, e.g. "::1" becomes "[::1]", so the port search below cannot mistake its colons
        // for a port separator.
        boolean isIPv6 = sServer.indexOf( ']' ) >= 0;
        boolean ipv6Status = sServer.indexOf( ':' ) != sServer.lastIndexOf( ':' );
        if( ipv6Status && !isIPv6 )
        {
            sServer = '[' + sServer + ']';
        }
        int bracket = sServer.indexOf( ']' );
        // Without brackets the last colon marks the port; with brackets only a colon after ']'
        // does. For example, "[::1]:8080" gives server "[::1]" and port "8080", and "host:8443"
        // gives "host" and "8443". A port found in the host string replaces the one set earlier.
        int port = bracket < 0 ? sServer.lastIndexOf( ':' ) : sServer.indexOf( ':', bracket );
        if( port != -1 )
        {
            sPort = sServer.substring( port + 1 );
            sServer = sServer.substring( 0, port );
        }
        if( sServer != null )
        {
            sServer = sServer.trim();
        }

        try
        {
            StringBuffer buf = new StringBuffer();
            buf.append( scheme );
            buf.append( sServer );
            if( sPort.length() > 0 )
            {
                buf.append( ':' ).append( sPort );
            }
            sURL = buf.toString();
            setServer( props, sURL );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }

        // An existing "context" property takes precedence; only a missing or empty one is derived
        // from the servlet path. A leading slash is added if absent, and an empty context stays
        // empty.
        sContext = props.getProperty( "context" );
        if( sContext == null || sContext.length() == 0 )
        {
            sContext = getServletPath( request );
        }
        if( sContext.length() > 0 && !sContext.startsWith( "/" ) )
        {
            sContext = "/" + sContext;
        }
        sApplicationContext = ProxyHttpServletRequest.getContextPath( request );

        props.put( "context", sContext );
        props.put( "application_context", sApplicationContext );
    }

    private static String getScheme( HttpServletRequest request )
    {
        String scheme = "http://";
        try
        {
            scheme = request.getScheme() + "://";
        }
        catch( Exception e )
        {
            // keep the default scheme
        }
        return scheme;
    }

    private static void setServer( Properties props, String url )
    {
        String sServerPort;
        String sServer;

        // A "http_server_port" property already present in props wins, so the URL built from the
        // request is only the default.
        sServerPort = props.getProperty( "http_server_port", url );

        // indexOf(":") + 3 skips the "://" after the scheme, so the port search starts inside the
        // host part.
        int prefix = sServerPort.indexOf( ":" ) + 3;
        int bracket = sServerPort.indexOf( ']', prefix );
        int port = bracket < 0 ? sServerPort.indexOf( ":", prefix ) : sServerPort.indexOf( ":", bracket );
        if( port != -1 )
        {
            sServer = sServerPort.substring( 0, port );
            if( sServerPort.startsWith( "http://" ) && sServerPort.endsWith( ":80" ) )
            {
                sServerPort = sServer;
            }
            else if( sServerPort.startsWith( "https://" ) && sServerPort.endsWith( ":443" ) )
            {
                sServerPort = sServer;
            }
        }
        else
        {
            sServer = sServerPort;
        }

        props.put( "http_server_port", sServerPort );
        props.put( "http_server", sServer );
    }

    /**
     * Returns the local servlet path, e. g. "/servlet/DirectHTML" if the servlet was called by
     * "http://127.0.0.1:1024/servlet/DirectHTML/index.html".
     *
     * @param request The {@link HttpServletRequest}
     * @return The Local servlet path
     */
    private static String getServletPath( HttpServletRequest request )
    {
        // Falls back to the path info when the servlet path is null or empty. A still-missing
        // value becomes "", and a leading slash is added to any non-empty result.
        String result = request.getServletPath();
        if( result == null || result.length() == 0 )
        {
            result = request.getPathInfo();
        }
        if( result == null )
        {
            result = "";
        }
        if( result.length() > 0 && result.charAt( 0 ) != '/' )
        {
            result = "/" + result;
        }
        return result;
    }

    /**
     * Loads the Clear Reports property file defined by the servlet context init parameters
     * <code>clearreports.config</code> (default configuration name) and <code>clearreports.configfile</code>.
     *
     * @param config {@link ServletConfig}
     */
    public static void loadConfigurationFromWebXml( ServletConfig config )
    {
        if( configLoadedFromXml )
        {
            return;
        }

        configLoadedFromXml = true;

        ServletContext context = config.getServletContext();

        // set up the servlet context
        com.inet.shared.servlet.ServletUtils.setServletContext( context );

        // A "clearreports.configfile" init parameter takes precedence, and "clearreports.config"
        // is then ignored. With neither parameter set, nothing is loaded beyond registering the
        // servlet context.
        String propFile = context.getInitParameter( "clearreports.configfile" );
        if( propFile != null && propFile.length() > 0 )
        {
            BaseUtils.info( "Using properties file for the configuration :" + propFile );
            ClearReportsUtils.importClearReportsProperties( propFile );
        }
        else
        {
            String cfg = context.getInitParameter( "clearreports.config" );
            if( cfg != null )
            {
                try
                {
                    ConfigurationManager manager = ConfigurationManager.getInstance();
                    // Only values of the form "SCOPE/name" are handled; a value without a slash
                    // selects no configuration. "USER" (any case) picks scope 2 and any other
                    // scope name picks 1; if that scope is neither readable nor writable, 4 is
                    // used.
                    int slash = cfg.indexOf( '/' );
                    if( slash != -1 )
                    {
                        String scopeName = cfg.substring( 0, slash );
                        // scopes are tried in the order 1, 2 and 4
                        int scope = 1;
                        if( scopeName.equalsIgnoreCase( "USER" ) )
                        {
                            scope = 2;
                        }
                        if( !ConfigurationManager.isReadable( scope ) && !ConfigurationManager.isWriteable( scope ) )
                        {
                            scope = 4;
                        }

                        cfg = cfg.substring( slash + 1 );

                        Configuration conf = manager.get( scope, cfg );
                        // While no configuration exists in the current scope, a classpath resource
                        // "configuration_<name>.xml" is looked for. Without one, the loop ends
                        // with conf still null.
                        while( conf == null )
                        {
                            InputStream in = BaseUtils.class.getClassLoader().getResourceAsStream( "configuration_" + cfg + ".xml" );

                            if( in == null )
                            {
                                break;
                            }

                            boolean imported = false;
                            boolean initializeFromSource = false;
                            try
                            {
                                if( BaseUtils.isInfo() )
                                {
                                    BaseUtils.info( "Import Servlet Configuration: " + cfg );
                                }
                                // Importing is only tried in a writable scope. Otherwise the error
                                // is logged, nothing is imported, and the loop moves on to the
                                // next scope.
                                if( !ConfigurationManager.isWriteable( scope ) )
                                {
                                    if( BaseUtils.isError() )
                                    {
                                        BaseUtils.error( "Could not create specified configuration in non writable scope '" + ConfigurationManager.getScopeName( scope ) + "': " + cfg );
                                    }
                                }
                                else
                                {
                                    // Checked before the import consumes the stream: when
                                    // in.available() reports 0, the imported configuration
                                    // additionally gets the remote interface enabled and is
                                    // flushed.
                                    initializeFromSource = in.available() == 0;

                                    manager.importFromStream( scope, cfg, in );

                                    conf = manager.get( scope, cfg );
                                    if( conf != null )
                                    {
                                        if( initializeFromSource )
                                        {
                                            try
                                            {
                                                // enable remote interface
                                                conf.put( ConfigKey.REMOTEINTERFACE_ENABLED.getKey(), "true" );
                                                conf.flush();
                                            }
                                            catch( Exception e )
                                            {
                                                if( BaseUtils.isError() )
                                                {
                                                    BaseUtils.error( "Could not enabled remote interface for specified configuration: " + cfg );
                                                }
                                            }
                                        }
                                        imported = true;
                                    }
                                }
                            }
                            catch( Throwable t )
                            {
                                if( BaseUtils.isError() )
                                {
                                    BaseUtils.error( "Could not create specified configuration: " + cfg );
                                }
                            }
                            finally
                            {
                                // The stream is closed whether the import succeeded, failed or was
                                // skipped.
                                in.close();
                            }
                            if( imported )
                            {
                                break;
                            }

                            // If the configuration couldn't be found with a scope, it is tried with another default scope and the code loops again.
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
                                // Scope 4 is the last fallback; starting from 4 there is no
                                // further attempt.
                                break;
                            }
                            conf = manager.get( scope, cfg );
                        }
                        // The manager receives whatever was found, possibly null, and the outcome
                        // is then logged.
                        manager.setCurrent( conf );
                        if( conf != null )
                        {
                            BaseUtils.info( "Using the configuration :" + ConfigurationManager.getScopeName( conf.getScope() ) + "/" + conf.getName() );
                        }
                        else
                        {
                            BaseUtils.error( "Configuration " + ConfigurationManager.getScopeName( scope ) + "/" + cfg + " could not be found! Creating a default, temporary(!) i-net Clear Reports configuration called <temporary default>." );
                        }
                    }
                }
                catch( Exception e )
                {
                    // Failures are logged rather than thrown, so servlet initialization goes on
                    // after a configuration problem.
                    BaseUtils.error( "Problem in setting the configuration." );
                    BaseUtils.error( e );
                }
            }
        }
    }

    /**
     * Gives back the servletContext of the inet servlet.
     *
     * @return the ServletContext
     */
    public static ServletContext getServletContext()
    {
        // Delegates to the shared servlet utility that loadConfigurationFromWebXml supplies with
        // the context through setServletContext.
        return com.inet.shared.servlet.ServletUtils.getServletContext();
    }

    /**
     * Return an URL to a file. This is mostly the same as {@link ServletContext#getResource(String)}.
     * Files from "lib/" or "core/" are searched first in "/WEB-INF/lib/".
     *
     * @param filename the path relative to the web application root, without a leading "/".
     * @return the url for the file
     * @throws MalformedURLException MalformedURLException
     */
    public static URL getServletResource( String filename ) throws MalformedURLException
    {
        ServletContext context = getServletContext();
        // files from a lib path are looked up in WEB-INF/lib first
        if( filename.startsWith( "lib/" ) || filename.startsWith( "core/" ) )
        {
            // Only the bare file name is used for the WEB-INF lookup. For example, "lib/x.jar" is
            // first looked up as "/WEB-INF/lib/x.jar" and, if that is missing, as "/lib/x.jar".
            String name = new File( filename ).getName();
            URL result = context.getResource( "/WEB-INF/lib/" + name );
            if( result == null )
            {
                result = context.getResource( "/" + filename );
            }
            return result;
        }
        // A leading slash is prepended because the argument is expected without one, while the
        // context lookup is rooted at "/".
        return context.getResource( "/" + filename );
    }

}
