/*
 * Copies servlet request data into Properties for the report engine and sets up the servlet-wide
 * configuration once. getRequestProperties turns each request parameter into a property.
 * fillServerProperties then adds the public base URL (http_server, http_server_port), taking
 * reverse proxy headers into account, plus context and application_context. initConfiguration
 * keeps the ServletContext in static state that getServletContext later returns, and picks or
 * imports the named configuration from servlet init parameters. All state is static, so every
 * caller sees the same context and initialization flag.
 */
package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.shared.servlet.ContextPathRequestWrapper;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * This utility tool transports parameters and server names from a ServletRequest to the Engine
 */
public class RequestProperties {

    /**
     * Set to true on the first initConfiguration call, before any work is done, so every later
     * call returns at once even if that first attempt did not load a configuration.
     */
    private static boolean configInitialized = false;

    /**
     * Captured by initConfiguration; stays null until it runs.
     */
    private static ServletContext servletContext;

    /**
     * Passes HTML parameters to Server via Properties.
     *
     * @param request The ServletRequest object
     * @return The properties object
     */
    public static Properties getRequestProperties( HttpServletRequest request ) {
        Properties props = new Properties();
        // Only parameter names are enumerated and getParameter returns the first value, so for a
        // multi-valued parameter such as a=1&a=2 only 1 is stored.
        Enumeration params = request.getParameterNames();
        while( params.hasMoreElements() ) {
            String cur = (String)params.nextElement();
            String key = cur;
            String value = request.getParameter( cur );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Property:" + key + "=" + value );
            }
            // Properties extends Hashtable, which rejects null values, so a name without a value
            // is skipped rather than making the whole copy fail.
            if( value != null ) {
                props.put( key, value );
            }
        }
        return props;
    }

    /**
     * Fills some server properties. Eg. context and http_server and http_server_port
     *
     * @param request the request containing the information.
     * @param props contain the properties where additional data is added.
     */
    public static void fillServerProperties( HttpServletRequest request, Properties props ) {
        // Starts from the container's view of scheme, server name and port, which the proxy
        // headers below may override.
        String schemePrefix = getSchemePrefix( request );
        // eg. "localhost" or "localhost:8080"
        String fullHost = request.getServerName();
        String port = String.valueOf( request.getServerPort() );
        String tmp;

        // Detect reverse proxy headers
        String serverHost = fullHost;
        // A forwarded scheme clears the container port; a port comes back only if the host text
        // itself carries one.
        if( ( tmp = request.getHeader( "X-Forwarded-Proto" ) ) != null ) {
            schemePrefix = tmp + "://";
            port = "";
        }
        // Host headers are tried in the order X-Forwarded-Host, X-Host, X-Forwarded-Server; only
        // the first two clear the port, and X-Forwarded-Server does not.
        if( ( tmp = request.getHeader( "X-Forwarded-Host" ) ) != null ) {
            serverHost = tmp;
            port = "";
        } else if( ( tmp = request.getHeader( "X-Host" ) ) != null ) {
            serverHost = tmp;
            port = "";
        } else if( ( tmp = request.getHeader( "X-Forwarded-Server" ) ) != null ) {
            serverHost = tmp;
        }
        // An IPv6 literal without brackets (more than one colon) is wrapped, so '::1' becomes
        // '[::1]' and its colons are not taken for a port separator.
        boolean hasBrackets = serverHost.indexOf( ']' ) >= 0;
        boolean twoColons = serverHost.indexOf( ':' ) != serverHost.lastIndexOf( ':' );
        if (twoColons && !hasBrackets) {
            serverHost = '[' + serverHost + ']';
        }
        // With brackets, the port colon is searched only after ']': '[::1]:8080' yields port 8080
        // and host '[::1]', while '[::1]' yields -1 and keeps the port found so far. Without
        // brackets the last colon splits, so 'host:9090' gives port 9090.
        int portIndex = serverHost.indexOf( ']' ) >= 0 ? serverHost.indexOf( ':', serverHost.indexOf( ']' ) ) : serverHost.lastIndexOf( ':' );
        if( portIndex != -1 ) {
            port = serverHost.substring( portIndex + 1 );
            serverHost = serverHost.substring( 0, portIndex );
        }
        // the serverHost is also put into the url, therefore surrounding whitespace like "\n" or "\r" is removed
        if( serverHost != null ) {
            serverHost = serverHost.trim();
        }
        try {
            StringBuffer url = new StringBuffer();
            url.append( schemePrefix );
            url.append( serverHost );
            if( port.length() > 0 ) {
                url.append( ':' ).append( port );
            }
            normalizeServerPort( props, url.toString() );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }

        // A context already supplied by the caller wins; otherwise it comes from the servlet path
        // or path info. Either way a leading slash is ensured, so 'Reports' becomes '/Reports',
        // while an empty context stays empty.
        String context = props.getProperty( "context" );
        if( context == null || context.length() == 0 ) {
            context = getContextPath( request );
        }
        if( context.length() > 0 && !context.startsWith( "/" ) ) {
            context = "/" + context;
        }

        // Stored separately from context; sendStartPage in ServletDispatcher prepends it to
        // context when building links.
        String app_context = ContextPathRequestWrapper.getEffectiveContextPath( request );

        props.put( "context", context );
        props.put( "application_context", app_context );

    }

    /**
     * Return the scheme prefix, like "http://" or "https://"
     *
     * @param request the ServletRequest object
     * @return the scheme prefix
     */
    private static String getSchemePrefix( HttpServletRequest request ) {
        // Fallback used when getScheme throws.
        String schemePrefix = "http://"; //$NON-NLS-1$
        try {
            schemePrefix = request.getScheme() + "://"; //$NON-NLS-1$
        } catch( Exception e ) {
        }
        return schemePrefix;
    }

    private static void normalizeServerPort( Properties props, String url ) {
        url = props.getProperty( "http_server_port", url );
        //following is to remove trailing http:80/.
        //skip the "://" after the scheme
        int position = url.indexOf( ":" ) + 3;
        //ignore IPv6 addresses
        int closeBracket = url.indexOf( ']', position );
        // For '[::1]:8080' the search resumes at ']', so colons inside the IPv6 literal are not
        // taken for the port separator.
        if( closeBracket >= 0 ) {
            position = closeBracket;
        }
        position = url.indexOf( ":", position ); //:(port):
        String http_server = null;
        if( position != -1 ) {
            http_server = url.substring( 0, position );
            if( url.startsWith( "http://" ) && url.endsWith( ":80" ) ) { //$NON-NLS-1$
                url = http_server;
            } else if( url.startsWith( "https://" ) && url.endsWith( ":443" ) ) { //$NON-NLS-1$
                url = http_server;
            }
        } else {
            // No port in the URL, so both properties get the same value.
            http_server = url;
        }
        props.put( "http_server_port", url );
        props.put( "http_server", http_server );
    }

    /**
     * Get the context path for this servlet.
     *
     * @param request the ServletRequest object
     * @return the context path for this servlet, like "/Reports"
     */
    private static String getContextPath( HttpServletRequest request ) {
        // The servlet path is preferred. Path info is the fallback when it is empty, and an empty
        // string is returned when both are absent.
        String context = request.getServletPath();
        if( context == null || context.length() == 0 ) {
            context = request.getPathInfo();
        }
        if( context == null ) {
            context = "";//$NON-NLS-1$
        }
        if( context.length() > 0 && context.charAt( 0 ) != '/' ) {
            context = '/' + context;
        }
        return context;
    }

    /**
     * Initialize the configuration (only once!).
     *
     * @param config the servlet configuration with the init parameters
     */
    public static void initConfiguration( ServletConfig config ) {
        if( configInitialized ) {
            return;
        }
        configInitialized = true;
        servletContext = config.getServletContext();

        // A non-empty clearreports.configfile init parameter takes precedence: that properties
        // file is imported and clearreports.config is not consulted.
        String filename = servletContext.getInitParameter( "clearreports.configfile" );//$NON-NLS-1$
        if( filename != null && filename.length() > 0 ) {
            BaseUtils.info( "Using properties file for the configuration :" + filename ); //$NON-NLS-1$
            ErrorPages.importConfiguration( filename );
        } else {//no properties file defined, use the named configuration or import it from the built in xml file
            // Expected as scope/name. The part before the first slash picks the scope (USER, in
            // any case, gives 2, anything else 1) and the rest is the configuration name, so
            // 'USER/sales' looks up 'sales' in scope 2.
            String config_name = servletContext.getInitParameter( "clearreports.config" );
            if( config_name != null ) {
                try {
                    ConfigurationManager manager = ConfigurationManager.getInstance();
                    int pathIndex = config_name.indexOf( '/' );
                    if( pathIndex != -1 ) {
                        String scopename = config_name.substring( 0, pathIndex );
                        int scope = 1;
                        if( scopename.equalsIgnoreCase( "USER" ) ) {
                            // user scope
                            scope = 2;
                        }
                        // Scope 4 is used when the chosen scope can be neither read nor written.
                        if( !ConfigurationManager.isReadable( scope ) && !ConfigurationManager.isWriteable( scope ) ) {
                            // neither readable nor writable: use the fallback scope
                            scope = 4;
                        }
                        config_name = config_name.substring( pathIndex + 1 );
                        Configuration c = manager.get( scope, config_name );
                        String innerName = "configuration_" + config_name + ".xml";
                        // While nothing is found, the classpath resource configuration_<name>.xml
                        // is imported into the current scope if that scope is writable. Otherwise,
                        // or on failure, the scope steps from 1 to 2 to 4 and the lookup repeats
                        // there. The loop ends once a configuration exists, the resource is
                        // missing, or scope 4 has been tried.
                        while( c == null ) {
                            InputStream input = BaseUtils.class.getClassLoader().getResourceAsStream( innerName );
                            if( input == null ) {
                                break;
                            }
                            try {
                                if( BaseUtils.isInfo() ) {
                                    BaseUtils.info( "Import Servlet Configuration: " + config_name );
                                }
                                if( !ConfigurationManager.isWriteable( scope ) ) {
                                    if( BaseUtils.isError() ) {
                                        BaseUtils.error(
                                            "Could not create specified configuration in non writable scope '" + ConfigurationManager.getScopeName( scope )
                                                + "': " + config_name );
                                    }
                                } else {
                                    // Measured before importing, since importFromStream consumes
                                    // the stream; an input reporting no available bytes is treated
                                    // as a new, empty configuration.
                                    boolean isNew = input.available() == 0;
                                    manager.importFromStream( scope, config_name, input );
                                    c = manager.get( scope, config_name );
                                    if( c != null ) {
                                        if( isNew ) {
                                            // empty import source: enable the remote interface
                                            try {
                                                c.put( ConfigKey.REMOTEINTERFACE_ENABLED.getKey(), "true" );
                                                c.flush();
                                            } catch( Exception e ) {
                                                if( BaseUtils.isError() ) {
                                                    BaseUtils.error( "Could not enabled remote interface for specified configuration: " + config_name );
                                                }
                                            }
                                        }
                                        break;//successfully imported the configuration
                                    }
                                }
                            } catch( Throwable ex ) {
                                if( BaseUtils.isError() ) {
                                    BaseUtils.error( "Could not create specified configuration: " + config_name );
                                }
                            } finally {
                                // The stream is closed on every path, including a failed import,
                                // before the next scope is tried.
                                input.close();
                            }
                            //try lower scope
                            if( scope == 1 ) {
                                scope = 2;
                            } else if( scope == 2 ) {
                                scope = 4;
                            } else {
                                break;
                            }
                            c = manager.get( scope, config_name );
                        }
                        // Called even when c is null; the error branch below only logs.
                        manager.setCurrent( c );
                        if( c != null ) {
                            BaseUtils.info(
                                "Using the configuration :" + ConfigurationManager.getScopeName( c.getScope() ) + "/" + c.getName() ); //$NON-NLS-1$
                        } else {
                            BaseUtils.error(
                                "Configuration " + ConfigurationManager.getScopeName( scope ) + "/" + config_name
                                    + " could not be found! Creating a default, temporary(!) Acme Docs configuration called <temporary default>." );
                        }
                    }
                } catch( Exception ex ) {
                    // Any exception from the manager is logged and not rethrown, so
                    // initConfiguration returns normally.
                    BaseUtils.error( "Problem in setting the configuration." );//$NON-NLS-1$
                    BaseUtils.error( ex );
                }
            }
        }
    }

    /**
     * The context of this servlet configuration.
     *
     * @return the ServletContext or null if {@link #initConfiguration(ServletConfig)} was not called.
     */
    public static ServletContext getServletContext() {
        return servletContext;
    }

}
