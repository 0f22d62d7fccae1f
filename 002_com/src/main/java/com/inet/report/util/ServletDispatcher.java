/*
 * Maps the 'report' property of a request to a static resource and writes it to the response.
 * serve resolves the name to a URL (the start page, files beside it, jars under WEB-INF/lib, or
 * plain context resources). It then filters the name through a prefix allow-list and an extension
 * and directory block, answering 404 when either refuses. The start page is read whole and
 * rewritten by sendStartPage with the http_server_port, context and application_context values
 * that RequestProperties.fillServerProperties stores, plus feature flags. All other content is
 * streamed by copyContent after a not-modified check, and ReportExceptions become an engine error
 * page on the same stream.
 */
package com.inet.report.util;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.LicenseManager;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.schedule.Scheduler;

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
 * Serves static content for a servlet
 */
public class ServletDispatcher
{

    /**
     * Checked in sendStartPage, where it is also a prerequisite for the ad hoc flag.
     */
    private static final ConfigValue<Boolean> remoteInterfaceEnabled =
        new ConfigValue<Boolean>( ConfigKey.REMOTEINTERFACE_ENABLED );

    private static final ConfigValue<Boolean> adhocEnabled =
        new ConfigValue<Boolean>( ConfigKey.ADHOC_ENABLED );

    /**
     * Counts only together with a positive license check and a started scheduler in sendStartPage.
     */
    private static final ConfigValue<Boolean> schedulerActivated =
        new ConfigValue<Boolean>( ConfigKey.SCHEDULER_ACTIVATED );

    /**
     * Valid prefixes for static elements.
     */
    public final static String[] staticPrefixes = {"client/", "core/", "lib/"};

    /**
     * Performs the reading of static elements from the WAR and sends them to the client.
     *
     * @param servlet the servlet that is used or information
     * @param request the ServletRequest object
     * @param response the servlet response object as delivered in doGet
     * @param props the properties
     * @throws IOException if something goes wrong on IO level.
     */
    public static void serve( HttpServlet servlet, HttpServletRequest request, HttpServletResponse response,
                              Properties props ) throws IOException
    {
        // Taken before any branch, so 404 bodies, the start page, streamed content and the engine
        // error page all go to this one stream.
        OutputStream out = response.getOutputStream();
        try
        {
            ServletContext servletContext = servlet.getServletContext();
            // Must be set, as the comparisons below dereference it.
            String resourceName = props.getProperty( "report" );
            
            String startUrl = ErrorPages.startPageLocation.get();
            boolean isinFileLocation = ErrorPages.isFileLocation();
            boolean showStartPage = false;
            boolean resolveFromStartPage = false;
            // 'public' alone and 'public/x' both set showStartPage. substring(7) strips 'public/',
            // so 'public/lib/a.js' continues as 'lib/a.js' and 'public' becomes the empty start
            // page request.
            if( resourceName.equals( "public" ) )
            {
                resourceName = "";
                showStartPage = true;
            }
            if( resourceName.startsWith( "public/" ) )
            {
                resourceName = resourceName.substring( 7 );
                showStartPage = true;
            }

            URL content;
            if( resourceName.length() == 0 )
            {
                //Start page
                try
                {
                    // A start page outside the file location is not served from here; the browser
                    // is redirected to startUrl and nothing else is written.
                    if( !isinFileLocation )
                    {
                        //two different locations send redirect and let the browser do it
                        response.sendRedirect( startUrl );
                        return;
                    }
                }
                catch( MalformedURLException e )
                {
                    //continue
                }
                // Otherwise index.html is resolved against startUrl. A missing file becomes a
                // NoStartPage ReportException, handled by the catch at the end of serve.
                resourceName = "index.html";
                content = ErrorPages.resolveStartPageUrl( startUrl, resourceName );
                if( content == null )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "File not found: " + resourceName );
                    }
                    throw ReportExceptionFactory.createReportException( ErrorCode.NoStartPage );
                }
                // Marks content that bypasses the prefix allow-list below and is rewritten by
                // sendStartPage instead of being streamed.
                resolveFromStartPage = true;
            }
            else if( resourceName.toLowerCase().startsWith( "startpage/" ) )
            {
                // The prefix test above ignores case. For a file location the file name is cut
                // from startUrl, so '.../start/index.html' becomes '.../start'. substring(9) drops
                // 'startpage' but keeps the slash, so 'startpage/img/a.png' resolves '/img/a.png'
                // against that folder.
                if( isinFileLocation )
                {
                    //cut off the file name of the start page location
                    int pathIndex = startUrl.lastIndexOf( '/' );
                    if( pathIndex >= 0 )
                    {
                        startUrl = startUrl.substring( 0, pathIndex );
                    }
                }
                content = ErrorPages.resolveStartPageUrl( startUrl, resourceName.substring( 9 ) );

            }
            else if( resourceName.startsWith( "lib/" ) || resourceName.startsWith( "core/" ) )
            {
                //the lib is usually not in the war, instead is the jar in WEB-INF/lib
                String libName = new File( resourceName ).getName();
                URL res = servletContext.getResource( "/WEB-INF/lib/" + libName );
                if( res == null )
                {
                    res = servletContext.getResource( "/" + resourceName );
                }
                content = res;
            }
            else
            {
                content = servletContext.getResource( "/" + resourceName );
            }

            if( content == null )
            {
                sendNotFound( resourceName, response, out );
                return;
            }

            //security test to prevent access from WEB-INF or META-INF
            boolean allowed = false;
            // Allowed prefixes are the three static ones plus 'tutorials/', 'startpage/' and
            // startUrl, which may be null and is then skipped.
            String[] allowedPrefixes = new String[ staticPrefixes.length + 3 ];
            System.arraycopy( staticPrefixes, 0, allowedPrefixes, 0, staticPrefixes.length );
            int pos = staticPrefixes.length;
            allowedPrefixes[ pos++ ] = "tutorials/";
            allowedPrefixes[ pos++ ] = "startpage/";
            allowedPrefixes[ pos++ ] = startUrl;
            for( String prefix : allowedPrefixes )
            {
                if( prefix == null )
                {
                    continue;
                }
                // Backslashes become slashes and the name is wrapped in slashes, so a '..' segment
                // is caught at the start, middle or end. 'lib/../WEB-INF/web.xml' turns into
                // '/lib/../WEB-INF/web.xml/', which contains '/../' and is refused.
                if( resourceName.startsWith( prefix )
                    && !( "/" + resourceName.replace( '\\', '/' ) + "/" ).contains( "/../" ) )
                {
                    allowed = true;
                    break;
                }
                
            }
            // The index.html start page is exempt from the allow-list; everything else must have
            // matched a prefix.
            if( !resolveFromStartPage && !allowed )
            {
                sendNotFound( resourceName, response, out );
                return;
            }

            String path = content.getPath();
            String path2 = content.getPath().toLowerCase();
            // Directories are detected only for file: URLs; jar and other URLs never count as
            // directories here.
            boolean isResourceDirectory = "file".equals( content.getProtocol() ) && new File( path ).isDirectory();

            // Checked on the lowercased URL path, so 'A.RPT' is refused as well, even when its
            // prefix was allowed.
            if( path2.endsWith( ".rpt" ) || path2.endsWith( ".jsp" ) || path2.endsWith( ".xml" ) ||
                isResourceDirectory )
            {
                //the user requested an folder or a rpt or other definition file. We can not allow it!
                sendNotFound( resourceName, response, out );
                return;
            }

            // When the MIME type is unknown, no content type is set.
            String mimeType = servletContext.getMimeType( content.getFile() );
            if( mimeType != null )
            {
                response.setContentType( mimeType );
            }
            else
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "Unknown mime type for: " + content.getFile() );
            }

            URLConnection c = content.openConnection();

            if( resolveFromStartPage )
            {
                sendStartPage( response, c, out, props, showStartPage );
            }
            else
            {
                // When isNotModified reports true for the connection's last-modified time, no body
                // is written.
                if( EngineErrorPages.isNotModified( request, response, c.getLastModified() ) )
                {
                    //resource unchanged
                    return;
                }
                // getContentLength returns -1 when the size is unknown, so Content-Length is sent
                // only for a positive size.
                int len = c.getContentLength();
                if( len > 0 )
                {
                    response.setContentLength( len );
                }
                copyContent( c, out );
            }
            // Flushed but not closed.
            out.flush();
        }
        catch( ReportException rpt )
        {
            // A ReportException, such as a missing start page, is logged and rendered as an engine
            // error page on the same stream.
            BaseUtils.printStackTrace( rpt );
            EngineErrorPages.sendEngineErrorPage( request, response, rpt, out, props );
        }
    }

    /*
     * Sends a 404 response with explaination
     */
    private static void sendNotFound( String requestURL, HttpServletResponse response, OutputStream out )
        throws IOException
    {
        // The requested name is HTML-encoded before it is echoed into the page title and heading.
        String url = HtmlEncoder.encodeHTML( requestURL );
        String body = "<html><head><title>File not found:"//$NON-NLS-1$
            + url
            + "</title></head>\n<body><h1>404 File not found:" //$NON-NLS-1$
            + url
            + "</h1></body></html>";//$NON-NLS-1$

        // An IllegalStateException from setStatus is ignored so the body is still written.
        try
        {
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        }
        catch( IllegalStateException e )
        {
        }

        out.write( BaseUtils.getBytes( body ) );

    }

    /*
     * Gives a modified start page
     */
    private static void sendStartPage( HttpServletResponse response, URLConnection connection, OutputStream out,
                                       Properties props, boolean isEmbedded )
    {
        try
        {
            // Ad hoc requires the remote interface, the remote designer follows the license check
            // alone, and server-side scheduling needs the license, a started scheduler and the
            // scheduler setting.
            String server = props.getProperty( "http_server_port" );//$NON-NLS-1$
            String context = props.getProperty( "application_context", "" ) + props.getProperty( "context", "/" );
            String fqdn = resolveLocalHost( server );
            LicenseManager licenseManager = LicenseManager.getInstance();
            boolean believe_validversion = licenseManager.isPlusVersion();
            boolean believe_remote = remoteInterfaceEnabled.get().booleanValue();
            boolean believe_adhoc = believe_remote && adhocEnabled.get().booleanValue();
            boolean believe_remote_designer = believe_validversion;
            Scheduler scheduler = Scheduler.getInstance();
            boolean schedulerEnabled = schedulerActivated.get().booleanValue();
            boolean believe_serverside =
                believe_validversion && scheduler != null && scheduler.isStarted() &&
                    schedulerEnabled;

            //replace the start page
            InputStream in = connection.getInputStream();
            byte[] startPage = IOFunctions.readBytes( in );
            in.close();

            // This String constructor turns each byte into the char with the same value from 0 to
            // 255. getBytes(int,int,byte[],int) below keeps the low byte of each char, so the
            // bytes survive the round trip and the byte count equals the string length used for
            // Content-Length.
            String startPageStr = new String( startPage, 0 );

            String serverHtml = HtmlEncoder.encodeHTML( server );
            String contextHtml = HtmlEncoder.encodeHTML( context );
            String fqdnHtml = HtmlEncoder.encodeHTML( fqdn );

            // A base element pointing at server + context + 'startpage/' goes right after the
            // first <head>, matched without regard to case, or at the very start of the page if
            // there is none. Relative links in the page then reach the startpage/ branch of serve.
            Matcher matcher = Pattern.compile( "<head>", Pattern.CASE_INSENSITIVE ).matcher( startPageStr );
            final int itsTime = matcher.find() ? matcher.end() : 0;
            startPageStr = startPageStr.substring( 0, itsTime ) + "\n<base href='" + serverHtml + contextHtml + "startpage/'>\n" + startPageStr.substring( itsTime );

            //replace locations
            startPageStr = startPageStr.replace( "{0}", serverHtml ); //$NON-NLS-1$
            // Every occurrence of each placeholder is replaced with an HTML-encoded value: {0} by
            // the server, {1} by the context, {fqdn} by the resolved host.
            startPageStr = startPageStr.replace( "{1}", contextHtml ); //$NON-NLS-1$
            startPageStr = startPageStr.replace( "{fqdn}", fqdnHtml ); //$NON-NLS-1$
            // Feature placeholders become 'invisible' when the feature is usable and 'error'
            // otherwise.
            startPageStr = startPageStr.replace( "{remoteActivated}", believe_remote ? "invisible" : "error" ); //$NON-NLS-1$
            startPageStr = startPageStr.replace( "{adhocActivated}", believe_adhoc ? "invisible" : "error" ); //$NON-NLS-1$
            startPageStr =
                startPageStr.replace( "{remoteDesignerActivated}", believe_remote_designer ? "invisible" : "error" ); //$NON-NLS-1$
            startPageStr =
                startPageStr.replace( "{schedulerActivated}", believe_serverside ? "invisible" : "error" ); //$NON-NLS-1$

            startPage = new byte[ startPageStr.length() ];
            startPageStr.getBytes( 0, startPage.length, startPage, 0 );
            response.setContentLength( startPage.length );
            out.write( startPage );
        }
        catch( Throwable ex )
        {
            // Any failure is only logged; if it happens before the write, no body is sent.
            BaseUtils.error( ex );
        }
    }

    static String resolveLocalHost( String source )
    {
        try
        {
            URL url = new URL( source );
            String host = url.getHost();
            InetAddress localhost;
            localhost = InetAddress.getLocalHost();
            if( host.equalsIgnoreCase( "localhost" ) || host.equalsIgnoreCase( localhost.getHostName() ) ||
                isIpAddress( host ) )
            {
                source = source.replace( host, localhost.getCanonicalHostName() );
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        return source;
    }

    /**
     * This algorithm does verify an IP, but it does'nt verify the digits,
     * "77.99.11.999" is not correct, but it works for us.
     * This algorithm work also for IPv6.
     * @param host the host name to check
     * @return true if ip or false
     */
    private static boolean isIpAddress( final String host )
    {
        final boolean isV6 = host.charAt( 0 ) == '[';
        final int radix = isV6 ? 16 : 10;
        for( int i = 0; i < host.length(); i++ )
        {
            final char c = host.charAt( i );
            switch( c ) {
                case '[':
                case ']':
                case '%':
                case ':':
                    if( isV6 )
                    {
                        break;
                    }
                    return false;
                case '.':
                    break;
                default:
                    if( Character.digit( c, radix ) < 0 )
                    {
                        return false;
                    }
            }
        }
        return true;
    }

    /*
     * Reads the content and sends it to the servlet engine.
     */
    private static void copyContent( URLConnection connection, OutputStream out ) throws ReportException
    {
        if( BaseUtils.isParanoid() )
            BaseUtils.paranoid( "StaticServletContent - Requested content: " + connection.getURL() );
        InputStream in = null;
        try
        {
            in = connection.getInputStream();
            // Content is copied in 4 KB chunks until read returns 0 or -1.
            byte[] read = new byte[ 1024 * 4 ];
            int count = 0;
            while( ( count = in.read( read ) ) > 0 )
            {
                out.write( read, 0, count );
            }
        }
        catch( Throwable ex )
        {
            //EofException should be evaluated. But we don't want a hard dependency to Jetty.
            if( !ex.getClass().getSimpleName().equalsIgnoreCase( "EofException" ) ) //$NON-NLS-1$ //$NON-NLS-2$
            {
                // Errors are logged unless the exception's class is named EofException. Either way
                // the method returns normally, so the response may end early.
                BaseUtils.error( ex );
            }
        }
        finally
        {
            // The input is closed on every path and a failing close is ignored; the output stays
            // open for serve to flush.
            if( in != null )
            {
                try
                {
                    in.close();
                }
                catch( IOException ex )
                {
                }
            }
        }
    }
}
