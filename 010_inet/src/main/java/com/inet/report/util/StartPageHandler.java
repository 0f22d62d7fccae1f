package com.inet.report.util;

import com.inet.config.ConfigValue;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.checker.IPFilterChecker;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.theme.ThemeServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The class holds all util and static methods to serve the start page of the report viewer
 *
 */
public class StartPageHandler
{

    /**
     * An empty configured value means no custom logo, so the bundled start page logo is served.
     */
    private static final ConfigValue<String> logoUrl = new ConfigValue<String>( ConfigKey.IMPRINT_LOGO_URL );

    /**
     * prefixes of valid paths
     */
    public static final String[] resourcePrefixes = new String[] { "core/", "lib/" };

    /**
     * Handle request for resources of the start page (icons and html pages).
     *
     * @param servlet The Servlet to get access to the ServletContext.
     * @param request The Http Servlet Request to get access to the HTTP parameter.
     * @param response The Http Servlet Response to write the data.
     * @param props The request parameter.
     * @throws IOException If writing to the response fails.
     */
    public static void serveReportResource( HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response, Properties props ) throws IOException
    {
        OutputStream out = response.getOutputStream();
        try
        {
            ServletContext servletContext = servlet.getServletContext();
            // A request without a report parameter makes this null and throws a
            // NullPointerException below.
            String file = props.getProperty( "report" ); // e.g. report=default.rpt

            String startPageUrl = ClearReportsUtils.startPageUrl.get();
            boolean hasStartPage = ClearReportsUtils.hasStartPage();

            // distinguish between public/default.rpt and static resources which live in the public folder
            boolean publicPage = false;
            // Both "public" and "public/..." strip the prefix; "public" alone becomes an empty
            // path, which shows the start page.
            if( file.equals( "public" ) )
            {
                // remove public path, to allow static resources which are stored in the public folder
                file = "";
                publicPage = true;
            }
            else if( file.startsWith( "public/" ) )
            {
                // remove public path, to allow static resources which are stored in the public folder
                file = file.substring( 7 );
                publicPage = true;
            }

            boolean isStartPage = false;
            URL url;
            if( file.length() == 0 )
            { // Show start page
                try
                {
                    // Redirect happens before any start page lookup, so a disabled start page
                    // never needs index.html to exist.
                    if( !hasStartPage )
                    {
                        // if the start page is disabled a redirect is needed
                        response.sendRedirect( startPageUrl );
                        return;
                    }
                }
                catch( MalformedURLException ex )
                {
                    // ignore
                }

                file = "index.html";

                url = ClearReportsUtils.getStartPageResource( file );

                if( url == null )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.NoStartPage );
                }
                isStartPage = true;
            }
            else if( file.startsWith( "startpage/logo" ) && !logoUrl.get().isEmpty() )
            {
                // a custom logo file is configured
                url = IOFunctions.getFileURL( logoUrl.get() );
            }
            else if( file.startsWith( "startpage/" ) )
            {
                // start Page
                if( ServerPluginManager.getInstance().isPluginLoaded( "theme" ) && file.endsWith( "style.css" ) )
                {
                    // try to compile the theme
                    try
                    {
                        // A true result means the theme server already wrote the response.
                        if( ThemeServer.getInstance().serveCompiledTheme( request, response ) )
                        {
                            // compiled theme style.css
                            return;
                        }
                    }
                    catch( Throwable e )
                    {
                        LogManager.getConfigLogger().warn( "Could not serve compiled theme" );
                        LogManager.getConfigLogger().warn( e );
                        // something goes wrong, return default theme
                    }
                    // default theme
                    url = ClearReportsUtils.getStartPageResource( "style.css" );
                }
                else
                {
                    // all other resources
                    url = ClearReportsUtils.getStartPageResource( file.substring( 10 ) );
                }
            }
            else
            {
                // core/inetreport/xx/images/default.gif
                // core/inetreport/xx/page_prompt.jsp
                // core/inetreport/xx/css/default.css
                // styling
                url = ServletUtils.getServletResource( file );
            }

            if( url == null )
            {
                sendNotFound( file, response, out );
                return;
            }

            boolean isValide = false;
            String[] prefixes = new String[resourcePrefixes.length + 3];
            System.arraycopy( resourcePrefixes, 0, prefixes, 0, resourcePrefixes.length );
            int i = resourcePrefixes.length;
            prefixes[i++] = "tutorials/";
            prefixes[i++] = "startpage/";
            // The configured start page URL is also accepted as a prefix; a null value is skipped
            // in the loop.
            prefixes[i++] = startPageUrl;

            for( String prefix : prefixes )
            {
                if( prefix != null && file.startsWith( prefix ) )
                {
                    isValide = true;
                    break;
                }
            }

            // The prefix check runs after resolving the URL but before opening it, so no resource
            // outside the allowed prefixes is read.
            if( !isStartPage && !isValide )
            {
                // Do not allow access to resources outside of the valid paths
                // ../../tomcat-users.xml
                // %2E%2E%2F%2E%2E%2Ftomcat-users.xml
                sendNotFound( file, response, out );
                return;
            }

            String sUrl = url.getPath();
            String sLower = url.getPath().toLowerCase();
            // Directories and template, JSP and XML files are refused even under valid prefixes;
            // the directory test applies only to file: URLs.
            isValide = "file".equals( url.getProtocol() ) && new File( sUrl ).isDirectory();
            if( sLower.endsWith( ".rpt" ) || sLower.endsWith( ".jsp" ) || sLower.endsWith( ".xml" ) || isValide )
            { // prevent access to *.rpt, *.jsp, *.xml and directories
                sendNotFound( file, response, out );
                return;
            }
            else
            {
                String mime = servletContext.getMimeType( url.getFile() );
                if( mime != null )
                {
                    response.setContentType( mime );
                }
                else if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Unknown mime type for: " + url.getFile() );
                }
            }

            URLConnection con = url.openConnection();
            if( isStartPage )
            {
                // send the result of patched start page
                sendPatchedStartPage( servletContext, request, response, con, out, props, publicPage );
            }
            else
            {
                // send static resources
                com.inet.shared.servlet.ServletUtils.sendStaticContent( con, request, response );
            }
            out.flush();
        }
        catch( ReportException re )
        {
            BaseUtils.printStackTrace( re );
            ReportErrorHandler.handleError( request, response, re, out, props );
            return;
        }
    }

    private static void sendNotFound( String file, HttpServletResponse response, OutputStream out ) throws IOException
    {
        file = ServerUtils.encodeHTML( file );
        // The file name is HTML-encoded before being put into the page to keep request text from
        // being rendered as markup.
        String html = "<html><head><title>File not found:" + file + "</title></head>\n" + "<body><h1>404 File not found:"
                + file + "</h1></body></html>";
        try
        {
            // Setting the status fails once the response is committed, in which case only the body
            // is written.
            response.setStatus( 404 );
        }
        catch( IllegalStateException e )
        {
            // if is commited
        }
        out.write( BaseUtils.getBytes( html ) );
    }

    private static void sendPatchedStartPage( ServletContext context, HttpServletRequest request,
            HttpServletResponse response, URLConnection con, OutputStream out, Properties props, boolean publicPage )
    {
        try
        {

            String httpServerPort = props.getProperty( "http_server_port" );
            String contextPath = props.getProperty( "application_context", "" ) + props.getProperty( "context", "/" );

            String remoteIp = request.getRemoteAddr();
            String proxyIp = request.getHeader( "X-Forwarded-For" );
            String fqdnUrl = resolveFqdn( httpServerPort );
            // The forwarded header is passed along so the IP filter can consider the proxied
            // client address.
            boolean isAllowedHost = IPFilterChecker.getInstance().isAllowedHost( remoteIp, proxyIp );

            boolean remoteActivated = false;
            boolean adhocActivated = false;
            boolean remoteDesignerActivated = false;
            boolean schedulerActivated = false;
            boolean helpActivated = false;

            ServerPluginManager manager = ServerPluginManager.getInstance();
            boolean isPlusPackage = DesignerCCBridge.isPlusVersion();

            if( isAllowedHost )
            {
                remoteActivated = manager.isPluginLoaded( "remotegui" );
                if( remoteActivated )
                {
                    adhocActivated = manager.isPluginLoaded( "adhoc" ) && manager.isPluginLoaded( "adhoc" );
                }
            }

            if( isPlusPackage )
            {
                remoteDesignerActivated = manager.isPluginLoaded( "remotedesigner" );
            }

            boolean schedulerLoaded = manager.isPluginLoaded( "scheduler" );
            schedulerActivated = isAllowedHost && isPlusPackage && schedulerLoaded;

            helpActivated = manager.isPluginLoaded( "help" );

            // each feature gets an empty class if it is active, otherwise "error";
            // hosts that are not allowed additionally get "notallowed"
            String notAllowedPostFix = isAllowedHost ? "" : " notallowed";
            String strRemote = ( remoteActivated ? "" : "error" ) + notAllowedPostFix;
            String strAdHoc = ( adhocActivated ? "" : "error" ) + notAllowedPostFix;
            String strRemoteDesigner = remoteDesignerActivated ? "" : "error";
            String strScheduler = ( schedulerActivated ? "" : "error" ) + notAllowedPostFix;
            String strHelp = helpActivated ? "" : "error";

            InputStream input = con.getInputStream();
            // The page is read as ASCII, so non-ASCII characters in index.html are not preserved
            // as written.
            String content = IOFunctions.readAsciiString( input );
            input.close();

            // insert a base tag after the head tag, so that relative links point to the start page folder
            int endHead = 0;
            Matcher m = Pattern.compile( "<head>", Pattern.CASE_INSENSITIVE ).matcher( content );
            if( m.find() )
            {
                endHead = m.end();
            }

            String base = "\n<base href='" + httpServerPort + contextPath + "startpage/" + "'>\n";
            content = content.substring( 0, endHead ) + base + content.substring( endHead );

            content = content.replace( "{0}", httpServerPort );
            content = content.replace( "{1}", contextPath );

            content = content.replace( "{fqdn}", fqdnUrl );
            content = content.replace( "{remoteActivated}", strRemote );
            content = content.replace( "{adhocActivated}", strAdHoc );
            content = content.replace( "{remoteDesignerActivated}", strRemoteDesigner );
            content = content.replace( "{schedulerActivated}", strScheduler );
            content = content.replace( "{helpActivated}", strHelp );

            byte[] bytes = BaseUtils.getBytes( content );

            // The length is set from the encoded bytes after all replacements, so it matches what
            // is written.
            response.setContentLength( bytes.length );
            out.write( bytes );
        }
        catch( Throwable t )
        {
            // Failures are only logged; a partly written page may already have gone out.
            BaseUtils.error( t );
        }
    }

    /**
     * Tries to resolve the name for the IP address in the URL.
     *
     * @param url The URL the name of which should be resolved.
     * @return The URL with the resolved name or the unchanged URL when it could not be resolved.
     */
    static String resolveFqdn( final String url )
    {
        String fqdnUrl = url;
        try
        {
            URL httpServerURL = new URL( fqdnUrl );
            // get IP or DNS name
            String httpServer = httpServerURL.getHost();
            // get server ip
            InetAddress localhost = InetAddress.getLocalHost();

            // Only local names and literal IP addresses are replaced by the canonical host name;
            // other hosts are returned unchanged.
            if( httpServer.equalsIgnoreCase( "localhost" ) || httpServer.equalsIgnoreCase( localhost.getHostName() )
                    || isIpAddress( httpServer ) )
            {
                // resolving name
                String ip = localhost.getCanonicalHostName();
                // Replaces every occurrence of the host text in the URL, not just the host part.
                fqdnUrl = fqdnUrl.replace( httpServer, ip );
            }
        }
        catch( Exception t )
        {
            BaseUtils.printStackTrace( t );
        }
        return fqdnUrl;
    }

    private static boolean isIpAddress( String name )
    {
        // Assumes a non-empty name; IPv6 hosts from URL.getHost are bracketed, so hex digits and
        // colons are only accepted then.
        boolean v6 = name.charAt( 0 ) == '[';
        int radix = v6 ? 16 : 10;
        for( int i = 0; i < name.length(); i++ )
        {
            char c = name.charAt( i );
            switch( c )
            {
                // v6 only
                case '%' :
                case ':' :
                case '[' :
                case ']' :
                    if( !v6 )
                    {
                        return false; // invalid
                    }
                    break;
                // ignored
                case '.' :
                    // Dots are skipped without checking their count, so a name like "1.2" counts
                    // as an address.
                    break;
                // digits
                default :
                    if( Character.digit( c, radix ) < 0 )
                    {
                        return false; // invalid
                    }
            }
        }
        return true;
    }

}
