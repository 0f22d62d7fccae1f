/*
 * Turns servlet requests and servlet context parameters into settings for the reporting code.
 * getRequestProperties copies the request parameters into a Properties object. putRequestServer
 * adds http_server_port and http_server, built from the scheme, host and port the client
 * addressed, with forwarding headers taking precedence. initConfiguration selects the active
 * configuration once, guarded by the static initialized flag. It uses a properties file if one is
 * named, otherwise a scope/name pair whose configuration may be imported from a bundled XML
 * resource.
 */
package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabColorUtil;
import com.inet.report.RDC;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 *
 * Util to load and setup the configuration based on the servlet context
 *
 */
public class ServletConfigLoader {

    /**
     * Set at the start of initConfiguration before any work, so a later call returns at once even
     * if the first attempt failed or found nothing.
     */
    private static boolean initialized = false;

    /**
     * Load all parameters from the request.
     * The parameters may be used to override the application configuration settings or to set request and session
     * values.
     * 
     * @param request the request
     * @return all parameters
     */
    public static Properties getRequestProperties( HttpServletRequest request ) {
        Properties p = new Properties();
        Enumeration<String> params = request.getParameterNames();
        while( params.hasMoreElements() ) {
            String name = params.nextElement();
            // getParameter returns only the first value, so further values of a multi-valued
            // parameter are dropped.
            String value = request.getParameter( name );
            if( BaseUtils.isDebug() ) {
                // do not write passwords to the log
                BaseUtils.debug( "Property:" + name + "="
                        + (name.startsWith( CCConstants.CustomConnectionInfoType.password.name() ) ? "***" : value) );
            }
            // Properties is a Hashtable, which throws on null values, so null values are skipped.
            if( value != null ) {
                p.put( name, value );
            }
        }
        return p;
    }

    /**
     * Pick up the server port and any needed info about the client connection.
     * 
     * @param httpRequest the request
     * @param p the properties
     */
    public static void putRequestServer( HttpServletRequest httpRequest, Properties p ) {
        // The address is assembled as scheme prefix, host and optional port, and each part may be
        // replaced by a forwarding header below.
        String prefix = getSchemePrefix( httpRequest );

        String serverName = httpRequest.getServerName(); // the server (e.g., localhost)
        String serverPort = String.valueOf( httpRequest.getServerPort() ); // the port the client talked to (e.g., 8080).

        // overwrite server info, if available
        if( httpRequest.getHeader( "X-Forwarded-Proto" ) != null ) {
            // X-Forwarded-Proto replaces the scheme and clears the port, since the local port does
            // not belong to the forwarded scheme.
            prefix = httpRequest.getHeader( "X-Forwarded-Proto" ) + "://";
            serverPort = "";
        }

        // X-Forwarded-Host wins over X-Forwarded-Server and clears the port. X-Forwarded-Server
        // only replaces the name and keeps the local port.
        if( httpRequest.getHeader( "X-Forwarded-Host" ) != null ) {
            serverName = httpRequest.getHeader( "X-Forwarded-Host" );
            serverPort = "";
        } else if( httpRequest.getHeader( "X-Forwarded-Server" ) != null ) {
            serverName = httpRequest.getHeader( "X-Forwarded-Server" );
        }

        // A port written inside the host name overrides the one found so far. For a bracketed IPv6
        // host the colon is searched after ], so [::1]:8443 gives name [::1] and port 8443.
        // Otherwise the last colon splits, so host:9000 gives host and 9000.
        int ix = serverName.indexOf( ']' );
        int p2 = ix < 0 ? serverName.lastIndexOf( ':' ) : serverName.indexOf( ':', ix );
        if( p2 != -1 ) {
            serverPort = serverName.substring( p2 + 1 );
            serverName = serverName.substring( 0, p2 );
        }
        if( serverName != null ) {
            serverName = serverName.trim();
        }

        try {
            StringBuffer buf = new StringBuffer();
            buf.append( prefix );
            buf.append( serverName );
            if( serverPort.length() > 0 ) {
                buf.append( ':' ).append( serverPort );
            }
            storeServerPort( p, buf.toString() );

        } catch( Exception err ) {
            BaseUtils.printStackTrace( err );
        }
    }

    private static String getSchemePrefix( HttpServletRequest httpRequest ) {
        String prefix = "http://";
        try {
            prefix = httpRequest.getScheme() + "://";
        } catch( Exception e ) {
            // keep the default prefix
        }
        return prefix;
    }

    private static void storeServerPort( Properties p, String serverPort ) {
        // An http_server_port already in the properties, for example one sent as a request
        // parameter, wins over the computed address.
        String httpServerPort = p.getProperty( "http_server_port", serverPort );
        int sIdx = httpServerPort.indexOf( ":" ) + 3;
        String httpServer;
        int ix = httpServerPort.indexOf( ']', sIdx );
        int p2 = ix < 0 ? httpServerPort.indexOf( ":", sIdx ) : httpServerPort.indexOf( ":", ix );
        if( p2 != -1 ) {
            httpServer = httpServerPort.substring( 0, p2 );
            if( httpServerPort.startsWith( "http://" ) && httpServerPort.endsWith( ":80" ) ) {
                httpServerPort = httpServer;
            } else if( httpServerPort.startsWith( "https://" ) && httpServerPort.endsWith( ":443" ) ) {
                httpServerPort = httpServer;
            }
        } else {
            // Without a port, both keys receive the same address.
            httpServer = httpServerPort;
        }
        p.put( "http_server_port", httpServerPort );
        p.put( "http_server", httpServer );
    }

    /**
     * Check the servlet configurations.
     * If a default configuration exists or an appropriate parameter is set, then it is activated if not done yet.
     * 
     * @param config the configuration
     */
    public static void initConfiguration( ServletConfig config ) {

        // initialize only once
        if( initialized ) {
            return;
        }
        initialized = true;

        ServletContext context = config.getServletContext();

        // A non-empty crystalclear.configfile takes precedence: that file is loaded and
        // crystalclear.config is not read.
        String propertyPath = context.getInitParameter( "crystalclear.configfile" );

        if( propertyPath != null && propertyPath.length() > 0 ) {
            BaseUtils.info( "Using properties file for the configuration :" + propertyPath );
            CrossTabColorUtil.loadConfigFile( propertyPath );
            return;
        }

        String crystalCC_config = context.getInitParameter( "crystalclear.config" );
        if( crystalCC_config != null ) {
            try {
                ConfigurationManager cm = ConfigurationManager.getInstance();
                String configName;
                // default scope is 1, the prefix USER selects scope 2
                int scope = 1;

                // The value has the form scope/name, and without a slash nothing is selected. Only
                // the prefix USER, in any case, picks scope 2; any other prefix keeps scope 1.
                int idx = crystalCC_config.indexOf( '/' );
                if( idx != -1 ) {
                    String s = crystalCC_config.substring( 0, idx );
                    if( s.equalsIgnoreCase( "USER" ) ) {
                        scope = 2;
                    }
                    configName = crystalCC_config.substring( idx + 1 );

                    Configuration config1 = cm.get( scope, configName );
                    // Each round runs only while the lookup has failed and tries to import
                    // configuration_<name>.xml from the class path into the current scope. If no
                    // such resource exists, the search stops. A failed import moves on through
                    // scopes 1, 2 and 4, and a lookup in the next scope may end the loop before
                    // another import. After scope 4 the loop stops.
                    while( config1 == null ) {
                        // check for ready to use configuration XML
                        InputStream configXml = RDC.class.getClassLoader().getResourceAsStream(
                                "configuration_" + configName + ".xml" );
                        if( configXml == null ) {
                            // nothing to import found -> no configuration available
                            break;
                        } else {
                            try {
                                if( BaseUtils.isInfo() ) {
                                    BaseUtils.info( "Import Servlet Configuration: " + configName );
                                }
                                // Measured before the import consumes the stream. When available()
                                // reports 0, the imported configuration gets the remote interface
                                // enabled and is flushed.
                                boolean noConfigExists = configXml.available() == 0;
                                cm.importFromStream( scope, configName, configXml );
                                config1 = cm.get( scope, configName );
                                if( config1 != null ) {
                                    if( noConfigExists ) {
                                        try { // enable remote interface once
                                            config1.put( "remoteInterface.enabled", "true" );
                                            config1.flush();
                                        } catch( Exception e ) {
                                            if( BaseUtils.isError() ) {
                                                BaseUtils.error( "Could not enabled remote interface for specified configuration: "
                                                        + configName );
                                            }
                                        }
                                    }
                                    break;
                                }
                                // no configuration imported, try the next scope
                            } catch( Throwable e ) {
                                if( BaseUtils.isError() ) {
                                    BaseUtils.error( "Could not create specified configuration: " + configName );
                                }
                            } finally {
                                // The stream is closed after each import attempt. An IOException
                                // from close reaches the outer catch and ends the whole setup.
                                configXml.close();
                            }
                        }
                        if( scope == 1 ) {
                            scope = 2;
                        } else if( scope == 2 ) {
                            scope = 4;
                        } else {
                            break;
                        }
                        // look up the configuration in the next scope
                        config1 = cm.get( scope, configName );
                    }
                    // Called even when no configuration was found, with null as the argument.
                    cm.setCurrent( config1 );

                    if( config1 != null ) {
                        BaseUtils.info( "Using the configuration :"
                                + ConfigurationManager.getScopeName( config1.getScope() ) + "/" + config1.getName() );
                        return;
                    } else {
                        // The scope named here is the last one tried, not necessarily the one
                        // requested.
                        BaseUtils.error( "Configuration " + ConfigurationManager.getScopeName( scope ) + "/"
                                + configName
                                + " could not be found! Creating a default, temporary(!) i-net Crystal-Clear configuration called <temporary default>." );
                    }
                }
            } catch( Exception ex ) {
                BaseUtils.error( "Problem in setting the configuration." );
                BaseUtils.error( ex );
            }
        }
    }
}
