package com.inet.report.util;

import com.inet.config.ConfigValue;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.LicenseKeyChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.checker.IPFilterChecker;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;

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
 * This class delivers static content of the content directory.
 */
public class StaticServletContent
{

    private static final ConfigValue<Boolean> REMOTEINTERFACE_ENABLED =
        new ConfigValue<Boolean>( ConfigKey.REMOTEINTERFACE_ENABLED );
    private static final ConfigValue<Boolean> ADHOC_ENABLED = new ConfigValue<Boolean>( ConfigKey.ADHOC_ENABLED );
    private static final ConfigValue<Boolean> SCHEDULER_ACTIVATED =
        new ConfigValue<Boolean>( ConfigKey.SCHEDULER_ACTIVATED );

    /** Standard paths published by the server to provide static files to the outside. */
    public static final String[] PUBLIC_PATHES = new String[]{"client/", "core/", "lib/"};

    private StaticServletContent()
    {
    }

    /**
     * Handles all non ClearReports requests for static files. These files are delivered from the content directory.
     * Only the public paths and the start page are allowed.
     * 
     * @param servlet The servlet for access to the resources
     * @param request The request
     * @param response The response
     * @param attribs The attributes of the request
     * @throws IOException if the stream could not be send.
     */
    public static void handle( HttpServlet servlet, HttpServletRequest request, HttpServletResponse response,
                               Properties attribs ) throws IOException
    {
        OutputStream out = response.getOutputStream();
        try
        {
            // send the file
            ServletContext context = servlet.getServletContext();

            String report = attribs.getProperty( "report" );
            String startPageLocation = ClearReportsUtils.STARTPAGE_LOCATION.get();
            boolean startPageIsFile = ClearReportsUtils.isStartPageIsFile();
            boolean older = false;
            // A bare "public" maps to the start page and a "public/" prefix is stripped, so
            // "public/client/x.js" is served as "client/x.js"; both set the flag passed on to the
            // start page.
            if( report.equals( "public" ) )
            {
                report = "";
                older = true;
            }
            else if( report.startsWith( "public/" ) )
            {
                report = report.substring( 7 );
                older = true;
            }
            // Rejects any ".." segment before a URL is built, including percent-encoded forms such
            // as "%2E%2e" and segments split by either slash kind, so no request can climb above
            // the content roots.
            if( hasParentSegment( report ) )
            {
                sendFileNotExist( report, response, out );
                return;
            }
            URL url;
            boolean startPage = false;
            // An empty path, either empty in the request or left after stripping "public", means
            // the start page.
            if( report.length() == 0 )
            {
                // -> start page
                try
                {
                    // A start page that is not a file is only reachable by redirect; nothing is
                    // served from here in that case.
                    if( !startPageIsFile )
                    {
                        response.sendRedirect( startPageLocation );
                        // the redirected url should be handled now
                        return;
                    }
                }
                catch( MalformedURLException e )
                {
                    // ignored
                }
                // The file start page is always served as "index.html" below the configured
                // location, and its placeholders are filled by sendStartPage.
                startPage = true;
                report = "index.html";
                url = ClearReportsUtils.createFileUrl( startPageLocation, report );
                if( url == null )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "File not found: " + report );
                    }
                    throw ReportExceptionFactory.createReportException( ErrorCode.NoStartPage );
                }
            }
            else if( report.toLowerCase().startsWith( "startpage/" ) )
            {
                // For a file start page the location names the page itself, so its last path
                // segment is cut to get the directory that holds sibling resources.
                if( startPageIsFile )
                {
                    //	cut the filename from the startpage url
                    int pos = startPageLocation.lastIndexOf( '/' );
                    if( pos >= 0 )
                    {
                        startPageLocation = startPageLocation.substring( 0, pos );
                    }
                }
                // Drops the first nine characters, "startpage", and keeps the slash, so
                // "startpage/img/a.png" becomes "/img/a.png" relative to the start page directory.
                url = ClearReportsUtils.createFileUrl( startPageLocation, report.substring( 9 ) );
            }
            else
            {
                url = ServletUtils.getServletResource( report );
            }
            //check if resource was found
            if( url == null )
            {
                sendFileNotExist( report, response, out );
                return;
            }
            // check towards the public paths
            boolean allowedPath = false;
            // The public prefixes plus three extra entries; the configured start page location
            // itself is one of them, so a request naming it directly also passes.
            String[] pathes = new String[PUBLIC_PATHES.length + 3];
            System.arraycopy( PUBLIC_PATHES, 0, pathes, 0, PUBLIC_PATHES.length );
            int i = PUBLIC_PATHES.length;
            pathes[i++] = "tutorials/";
            pathes[i++] = "startpage/";
            pathes[i++] = startPageLocation;
            for( String path : pathes )
            {
                // The null check covers a start page location that is not set.
                if( path != null && report.startsWith( path ) )
                {
                    allowedPath = true;
                    break;
                }
            }
            // Files with these endings and directories are answered like missing files even on
            // allowed paths, so their existence is not revealed.
            if( startPage || allowedPath )
            {
                //	check towards removed access
                String fileUrl = url.getPath();
                fileUrl = fileUrl.toLowerCase();
                boolean isDirectory = false;
                // Only file URLs can be checked for being a directory; resources from other
                // protocols are never treated as directories.
                if( "file".equals( url.getProtocol() ) )
                {
                    isDirectory = new File( url.getPath() ).isDirectory();
                }
                if( fileUrl.endsWith( ".rpt" ) || fileUrl.endsWith( ".jsp" ) || fileUrl.endsWith( ".xml" ) || isDirectory )
                {
                    sendFileNotExist( report, response, out );
                }
                else
                {
                    // Without a known mime type the response goes out with no content type set.
                    String mimeType = context.getMimeType( url.getFile() );
                    if( mimeType != null )
                    {
                        response.setContentType( mimeType );
                    }
                    else
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "Unknown mime type for: " + url.getFile() );
                        }
                    }
                    URLConnection fileConnection = url.openConnection();
                    // The start page is rewritten in memory; every other file is streamed
                    // unchanged.
                    if( startPage )
                    {
                        // handle the connection
                        sendStartPage( context, request, response, fileConnection, out, attribs, older );
                    }
                    else
                    {
                        com.inet.shared.servlet.ServletUtils.sendStaticContent( fileConnection, servlet, request,
                                                                                response );
                    }
                    out.flush();
                }
            }
            else
            {
                // the uri is not in the public path so we return file not found
                sendFileNotExist( report, response, out );
            }
        }
        catch( ReportException e )
        {
            // Only a ReportException, such as the missing start page, gets an error page; an
            // IOException goes to the caller.
            BaseUtils.printStackTrace( e );
            WebUtils.sendEngineErrorPage( request, response, e, out, attribs );
        }
    }

    /**
     * Check if the path contains a segment that refers to a parent directory.
     * 
     * @param path the requested path
     * @return true if a parent directory segment is contained
     */
    private static boolean hasParentSegment( String path )
    {
        // Splits on both '/' and '\\' so backslash-separated segments are checked as well.
        for( String segment : path.split( "[/\\\\]" ) )
        {
            if( segment.toLowerCase().replace( "%2e", "." ).trim().equals( ".." ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a 404 page that names the requested path, HTML-encoded so request text cannot inject
     * markup.
     */
    private static void sendFileNotExist( String report, HttpServletResponse response, OutputStream out )
        throws IOException
    {
        String reportEnc = ServerUtils.encodeHTML( report );
        String handle = "<html><head><title>File not found:" + reportEnc + "</title></head>\n"
            + "<body><h1>404 File not found:" + reportEnc + "</h1></body></html>";
        // Setting the status may be refused once the response is committed; the body is written
        // anyway.
        try
        {
            response.setStatus( 404 );
        }
        catch( IllegalStateException e )
        {
            // ignore -> status was already set
        }
        out.write( BaseUtils.getBytes( handle ) );
    }

    /**
     * Send the start page and replace the placeholder there.
     * 
     * @param context the ServletContext
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @param fileConnection the connection with the data to read from
     * @param out the Stream to sent the result to
     * @param attribs the attributes of the servlet
     * @param isOlderClient true if the request used the "public" path prefix
     */
    private static void sendStartPage( ServletContext context, HttpServletRequest request,
                                       HttpServletResponse response, URLConnection fileConnection, OutputStream out,
                                       Properties attribs, boolean isOlderClient )
    {
        // Any failure is only logged, so a broken start page leaves a partial or empty body and
        // does not throw.
        try
        {
            //	calculate the context path
            String httpPort = attribs.getProperty( "http_server_port" );
            // Application context plus servlet context, for example "/app" + "/reports/" gives
            // "/app/reports/".
            String contextPath =
                attribs.getProperty( "application_context", "" ) + attribs.getProperty( "context", "/" );
            String remoteHost = request.getRemoteAddr();
            String xForwardHost = request.getHeader( "X-Forwarded-For" );
            String myFQDN = getFQDN( httpPort );

            // A host rejected by the IP filter still gets the page, but the remote, ad hoc and
            // scheduler buttons gain the "notallowed" class.
            boolean isAllowed = IPFilterChecker.getInstance().isAllowedHost( remoteHost, xForwardHost );
            String classNotAllowed = isAllowed ? "" : " notallowed";

            boolean isLicensePlus = LicenseKeyChecker.getInstance().isPlusVersion();

            // check if remote is allowed
            ServerPluginManager manager = ServerPluginManager.getInstance();
            boolean isRemoteAllowed =
                isAllowed && REMOTEINTERFACE_ENABLED.get() && manager.isPluginLoaded( "remotegui" );
            // Ad hoc requires everything remote requires, plus its own switch and plugin.
            boolean isAdhocAllowed = isAllowed && isRemoteAllowed && ADHOC_ENABLED.get() && manager.isPluginLoaded( "adhoc" );
            boolean isDesignerAllowed =
                isLicensePlus && ServletUtils.getServletResource( "core/JnlpDesigner.jar" ) != null;
            boolean isAPIAllowed = manager.isPluginLoaded( "scheduler" );
            boolean isSchedulerActive = SCHEDULER_ACTIVATED.get();
            boolean isSchedulerAllowed = isAllowed && isLicensePlus && isAPIAllowed && isSchedulerActive;
            boolean isHelpAllowed = manager.isPluginLoaded( "help" );

            // fill in server data into the button placeholders
            InputStream read = fileConnection.getInputStream();
            // Read as ASCII, so non-ASCII characters in the page do not survive.
            String content = IOFunctions.readAsciiString( read );
            read.close();

            // A base tag goes right after the first <head>, case-insensitive, so relative links in
            // the page resolve below "startpage/". Without a head tag it goes at the very start.
            Matcher matcher = Pattern.compile( "<head>", Pattern.CASE_INSENSITIVE ).matcher( content );
            int pos = 0; // Insert at the start if there is no head tag
            if( matcher.find() )
            {
                pos = matcher.end();
            }
            content = content.substring( 0, pos ) + "\n<base href='" + httpPort + contextPath + "startpage/'>\n"
                + content.substring( pos );

            // "{0}" is the port value, "{1}" the context path; an enabled feature's error marker
            // is set to "invisible", a disabled one shows "error".
            byte[] bytes = BaseUtils.getBytes( content.replace( "{0}", httpPort )
                .replace( "{1}", contextPath )
                .replace( "{fqdn}", myFQDN )
                .replace( "{remoteActivated}", ( isRemoteAllowed ? "invisible" : "error" ) + classNotAllowed )
                .replace( "{adhocActivated}", ( isAdhocAllowed ? "invisible" : "error" ) + classNotAllowed )
                .replace( "{remoteDesignerActivated}", ( isDesignerAllowed ? "invisible" : "error" ) )
                .replace( "{schedulerActivated}", ( isSchedulerAllowed ? "invisible" : "error" ) + classNotAllowed )
                .replace( "{helpActivated}", ( isHelpAllowed ? "invisible" : "error" ) ) );
            // The length is set from the rewritten bytes, since they differ in size from the file.
            response.setContentLength( bytes.length );

            out.write( bytes );
        }
        catch( Throwable e )
        {
            BaseUtils.error( e );
        }
    }

    /**
     * Replaces the host of the given URL with the fully qualified DNS name of the local machine if the host is
     * localhost, the host name of the local machine or an IP address.
     * 
     * @param aUrl the URL
     * @return the URL with the replaced host, or the given URL if nothing was replaced or an error occurred
     */
    static String getFQDN( String aUrl )
    {
        // find the fully qualified DNS name of the host
        try
        {
            // Any parse or lookup failure leaves the string unchanged.
            URL url = new URL( aUrl );
            String fqdn = url.getHost();
            InetAddress addr = InetAddress.getLocalHost();
            // Only local names or plain IP literals are swapped for the canonical name; other host
            // names are kept as they are.
            if( fqdn.equalsIgnoreCase( "localhost" ) || fqdn.equalsIgnoreCase( addr.getHostName() )
                || isOnlyIPChars( fqdn ) )
            {
                fqdn = addr.getCanonicalHostName();
                // String replace swaps every occurrence of the host text, not only the host part.
                aUrl = aUrl.replace( url.getHost(), fqdn );
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        return aUrl;
    }

    /**
     * Check if the string only contains characters from an IP address.
     * 
     * @param value string numbers points colons and brackets
     * @return true if only characters from IP address are in, otherwise false
     */
    private static boolean isOnlyIPChars( String value )
    {
        boolean isIPv6 = value.charAt( 0 ) == '[';
        int radix = isIPv6 ? 16 : 10;
        for( int ii = 0; ii < value.length(); ii++ )
        {
            char ch = value.charAt( ii );
            switch( ch )
            {
                case '%':
                case ':':
                case '[':
                case ']':
                    // only allowed in IPv6 addresses
                    if( !isIPv6 )
                    {
                        return false;
                    }
                    break;
                case '.':
                    // ignore
                    break;
                default:
                    int val = Character.digit( ch, radix );
                    if( val < 0 )
                    {
                        return false;
                    }
            }
        }
        return true;
    }
}
