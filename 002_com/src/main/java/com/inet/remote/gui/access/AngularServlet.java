/*
 * Serves static resources for Angular modules from the classpath and answers JSON POST calls for a
 * typed subclass. service first turns away old Internet Explorer user agents with an error page,
 * then sends POST requests to doPost and every other method to serveResource. serveResource maps
 * the request path onto a resource under "angular/" and falls back to the module's index.html;
 * HTML output passes through PlaceholderOutputStream so [[key]] markers get request-derived
 * values. doPost decodes the body into the subclass's type argument, calls the abstract handle and
 * writes the result with writeJson. Error pages go back through serveResource under "/reporterror"
 * with numbered detail placeholders.
 */
package com.inet.remote.gui.access;

import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.util.ErrorPages;
import com.inet.report.util.RequestProperties;
import com.inet.shared.servlet.ContextPathRequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to serve static Angular files and parse parameters from it.
 *
 */
public abstract class AngularServlet<T> extends HttpServlet
{

    /**
     * Module context used for every non-POST request; serveResource receives it as moduleContext
     * and strips it from the path info.
     */
    private String basePath = "";

    /**
     * Shared formatter, created lazily by getHttpDateFormat and used only for the Expires header.
     */
    private static SimpleDateFormat httpDateFormat;

    /**
     * First type argument of the direct generic superclass, which doPost decodes the body into. It
     * stays null when the runtime class does not directly extend a parameterized AngularServlet.
     */
    private Type type;

    /**
     * @param basePath the context of the module that is served by default
     */
    public AngularServlet( String basePath )
    {
        this.basePath = basePath;
        // For ModuleListServlet, or an anonymous new AngularServlet<Object>, the generic
        // superclass is parameterized and the argument found is Object.
        Type genericSuperClass = getClass().getGenericSuperclass();
        if( genericSuperClass instanceof ParameterizedType )
        {
            Type[] typeArguments = ( (ParameterizedType)genericSuperClass ).getActualTypeArguments();
            if( typeArguments != null && typeArguments.length > 0 )
            {
                type = typeArguments[0];
            }
        }
    }

    /**
     * A object which can format a date into a HTTP RFC 1123 compilant date string (Sun, 08 Jan 2006 23:59:59 GMT).
     * 
     * @return a date format
     */
    private static SimpleDateFormat getHttpDateFormat()
    {
        // Created on first use; later calls return the same instance.
        if( httpDateFormat == null )
        {
            httpDateFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US ); //$NON-NLS-1$
            // The zone is pinned to GMT so the literal 'GMT' suffix in the pattern matches the
            // formatted time, whatever the server's default zone is.
            httpDateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        }
        return httpDateFormat;
    }


    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // The check runs before method dispatch, so a blocked browser gets the error page for GET
        // and POST alike.
        if( blockOutdatedBrowser( req, resp ) )
        {
            // this browser can't be handled and the exception was send, now finish the request
            return;
        }
        // check for post
        if( "POST".equals( req.getMethod() ) )
        {
            doPost( req, resp );
        }
        else
        {
            // GET, HEAD and any other non-POST method are all served as static module resources.
            serve( req, resp, basePath );
        }
    }

    /**
     * Check that the usages of MS IE 6 or 7 (non Compatibility Mode) is blocked
     * 
     * @param req the request
     * @param resp the response
     * @return true if the request was blocked
     */
    private boolean blockOutdatedBrowser( HttpServletRequest req, HttpServletResponse resp )
    {
        String agent = req.getHeader( "User-Agent" ); //$NON-NLS-1$
        if( agent != null )
        {
            boolean blockBrowser = false;
            // Any "MSIE 6" agent is blocked. "MSIE 7" is blocked only without a "Trident/" token,
            // because newer IE versions in compatibility view report MSIE 7 together with Trident.
            if( agent.contains( "MSIE 6" ) ) //$NON-NLS-1$
            {
                blockBrowser = true;
            }
            else if( agent.contains( "MSIE 7" ) )//$NON-NLS-1$
            {
                if( !agent.contains( "Trident/" ) ) //$NON-NLS-1$
                {
                    blockBrowser = true;
                }
            }
            if( blockBrowser )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Access to the remote interface with out-dated browser '" + agent + "' blocked." ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                ReportException ex = ReportExceptionFactory.createReportException( ErrorCode.remoteInterfaceOutdatedBrowser );
                // Sent with status 200; sendError renders the page through serveResource under
                // "/reporterror".
                sendError( req, resp, ex, 200 );
                return true;
            }
        }
        return false;
    }

    /**
     * Create a error page.
     * 
     * @param req the request
     * @param resp the response
     * @param ex an occurred execption that should be displayed
     * @param httpStatus the http status that should be send
     */
    private static void sendError( HttpServletRequest req, HttpServletResponse resp, ReportException ex, int httpStatus )
    {
        // The status is set first, and serveResource skips its own setStatus(200) for
        // "/reporterror", so this status reaches the client.
        resp.setStatus( httpStatus );
        Properties requestProperties = new Properties();
        RequestProperties.fillProperties( req, requestProperties );
        // Keys "0" to "8" fill the [[0]] to [[8]] placeholders of the parsed page. If the path
        // matches no resource under the "/reporterror" context, that module's index.html is served
        // and parsed.
        HashMap<String, String> errorDetailsMap = new HashMap<String, String>();
        errorDetailsMap.put( "0", StringFunctions.getUserFriendlyErrorMessage( ex ) ); //$NON-NLS-1$
        errorDetailsMap.put( "1", String.valueOf( ErrorCode.remoteInterfaceOutdatedBrowser.getErrorCodeNumber() ) ); //$NON-NLS-1$
        errorDetailsMap.put( "2", ex.getLocalizedMessage() ); //$NON-NLS-1$
        // Takes the "format" request property, then "init", then the empty string.
        errorDetailsMap.put( "3", requestProperties.getProperty( "format", requestProperties.getProperty( "init", "" ) ) ); //$NON-NLS-1$//$NON-NLS-2$  //$NON-NLS-3$
        errorDetailsMap.put( "4", BaseUtils.getVersion() ); //$NON-NLS-1$
        try
        {
            // System.getProperty may throw SecurityException under a security manager, so each
            // read is guarded and "5" falls back to an empty string.
            errorDetailsMap.put(
                "5", //$NON-NLS-1$
                System.getProperty( "java.version", "" ) + "; " + System.getProperty( "java.vm.name", "" ) + "; " + System.getProperty( "java.vendor" ) ); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
        }
        catch( Throwable e )
        {
            errorDetailsMap.put( "5", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try
        {
            errorDetailsMap.put( "6", System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" ) ); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$//$NON-NLS-4$
        }
        catch( Throwable e )
        {
            errorDetailsMap.put( "6", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        errorDetailsMap.put( "7", String.valueOf( ErrorPages.getMode() ) ); //$NON-NLS-1$
        // Codes listed in ErrorPages.errorCodes get an empty stack trace entry.
        // Arrays.binarySearch gives a reliable answer only if that array is sorted ascending.
        if( ex instanceof ReportException && Arrays.binarySearch( ErrorPages.errorCodes, ex.getErrorCode() ) >= 0 )
        {
            errorDetailsMap.put( "8", "" ); //$NON-NLS-1$//$NON-NLS-2$
        }
        else
        {
            // Any other error puts its full printed stack trace into placeholder "8".
            StringWriter strWriter = new StringWriter();
            ex.printStackTrace( new PrintWriter( strWriter ) );
            errorDetailsMap.put( "8", strWriter.toString() ); //$NON-NLS-1$
        }
        serveResource( req, resp, "/reporterror", errorDetailsMap ); //$NON-NLS-1$
    }

    /**
     * Serves the content for a HTTP request.
     * 
     * @param request the HTTP request
     * @param response the HTTP response
     * @param moduleContext the context of the module e.g. "/designer"
     */
    public static void serve( HttpServletRequest request, HttpServletResponse response, String moduleContext )
    {
        serveResource( request, response, moduleContext, null );
    }

    /**
     * @param request the HTTP request
     * @param response the HTTP response
     * @param moduleContext the context of the module e.g. "/designer"
     * @param parameters replace all [[key]] with values
     */
    public static void serveResource( HttpServletRequest request, HttpServletResponse response, String moduleContext,
                                      HashMap<String, String> parameters )
    {
        // The wrapper is required because later steps cast the request to
        // ContextPathRequestWrapper for its context path.
        if( !( request instanceof ContextPathRequestWrapper ) )
        {
            request = new ContextPathRequestWrapper( request );
        }

        InputStream fileIn = null;
        // Example: path info "/designer/app.js" with context "/designer" becomes "/app.js" and
        // then "app.js". With no path info the path stays empty.
        String path = request.getPathInfo() != null ? request.getPathInfo() : ""; //$NON-NLS-1$
        if( path.startsWith( moduleContext ) )
        {
            path = path.substring( moduleContext.length() );
        }
        if( path.startsWith( "/" ) ) //$NON-NLS-1$
        {
            path = path.substring( 1 );
        }

        Map<String, String> placeholder = new HashMap<String, String>();
        String servletPath = request.getServletPath();
        if( servletPath != null && servletPath.endsWith( "/" ) )
        {
            servletPath = servletPath.substring( 0, servletPath.length() - 1 );
        }
        // moduleContext must be non-empty, since its first character is dropped: "/designer" gives
        // "designer/".
        placeholder.put( "module_context", moduleContext.substring( 1 ) + "/" ); //$NON-NLS-1$ //$NON-NLS-2$
        placeholder.put( "lib_path", "angular/lib/" ); //$NON-NLS-1$ //$NON-NLS-2$
        // Server base URL plus context path plus the servlet path with any trailing slash trimmed,
        // ending in "/". root_path on the next line leaves out the servlet path.
        placeholder.put( "base_path", ContextPathRequestWrapper.getServerBaseUrl( request ) + ( (ContextPathRequestWrapper)request ).getContextPath() + servletPath + "/" ); //$NON-NLS-1$ //$NON-NLS-2$
        placeholder.put( "root_path", ContextPathRequestWrapper.getServerBaseUrl( request ) + ( (ContextPathRequestWrapper)request ).getContextPath() + "/" ); //$NON-NLS-1$ //$NON-NLS-2$
        placeholder.put( "language", Msg.getThreadLocale().getLanguage() ); //$NON-NLS-1$
        // Caller parameters can override the built-in keys above, but not "version", which is put
        // afterwards.
        if( parameters != null )
        {
            placeholder.putAll( parameters );
        }
        placeholder.put( "version", getVersion() );
        try
        {
            // Only .html resources are parsed for placeholders. The index fallback below forces
            // parsing as well.
            boolean parse = path.endsWith( ".html" ); //$NON-NLS-1$
            URL file = null;
            // An explicit index.html is cleared so it takes the fallback branch, which also sets
            // RequestPage_path.
            if( path.equalsIgnoreCase( "index.html" ) ) //$NON-NLS-1$
            {
                // a folder should be loaded, show the index page
                path = "";
            }

            // The "/angular" context addresses shared files directly: "lib/x.js" becomes
            // "angular/lib/x.js".
            if( "/angular".equals( moduleContext ) )
            {
                // special attachment resource
                path = "angular/" + path;
            }
            // Each lookup tries this class's loader first, then the updateable class loader.
            if( path.startsWith( "angular/" ) )
            {
                // if real path is given try to load the right resource
                file = AngularServlet.class.getClassLoader().getResource( path );
                if( file == null )
                {
                    file = BaseUtils.getUpdateableClassLoader().getResource( path );
                }
            }
            else if( path.length() > 0 )
            {
                // Other paths resolve inside the module folder, e.g. "app.js" under "/designer"
                // becomes "angular/designer/app.js".
                file = AngularServlet.class.getClassLoader().getResource( "angular" + moduleContext + "/" + path );
                if( file == null )
                {
                    file = BaseUtils.getUpdateableClassLoader().getResource( "angular" + moduleContext + "/" + path );
                }
            }
            // An empty path or an unknown resource both serve the module's index.html, so
            // client-side route URLs load the app page.
            if( file == null )
            {
                // nothing given or nothing found, load the index page of the module
                String serverPath = request.getRequestURI();
                if( serverPath.startsWith( "/" ) )
                {
                    serverPath = serverPath.substring( 1 );
                }
                // The request URI without its leading slash, e.g. "/app/designer/x" gives
                // "app/designer/x".
                placeholder.put( "RequestPage_path", serverPath ); //$NON-NLS-1$
                file = AngularServlet.class.getClassLoader()
                    .getResource( "angular" + moduleContext + "/" + "index.html" ); //$NON-NLS-1$ //$NON-NLS-2$
                if( file == null )
                {
                    file = BaseUtils.getUpdateableClassLoader()
                        .getResource( "angular" + moduleContext + "/" + "index.html" ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                parse = true;
            }

            OutputStream out = null;
            if( parse )
            {
                // Parsed output is buffered in memory so the length after substitution is known
                // before anything is sent.
                out = new PlaceholderOutputStream( new ByteArrayOutputStream(), placeholder );
            }
            else
            {
                out = response.getOutputStream();
            }
            if( file != null )
            {
                fileIn = file.openStream();
                // The MIME type comes from the servlet context's mapping for the resource path.
                String type = RequestProperties.getServletContext().getMimeType( file.getPath() );
                if( type != null )
                {
                    // set charset to avoid browser warnings
                    if( "application/x-javascript".equals( type ) ) //$NON-NLS-1$
                    {
                        type += "; charset=utf-8"; //$NON-NLS-1$
                    }
                    if( "text/html".equals( type ) ) //$NON-NLS-1$
                    {
                        type += "; charset=utf-8"; //$NON-NLS-1$
                    }
                    response.setContentType( type );
                }
                // Only an Expires header that is already set is replaced. The new value is
                // 1000*60*60*24 = 86,400,000 ms, one day ahead.
                if( response.containsHeader( "Expires" ) ) //$NON-NLS-1$
                {
                    response.setHeader( "Expires", getHttpDateFormat().format( new Date( System.currentTimeMillis() + ( 1000 * 60 * 60 * 24 ) ) ) ); //$NON-NLS-1$
                }
            }
            // Skipped for "/reporterror" so the status set by sendError, or by
            // blockOutdatedBrowser, stays in place.
            if( !"/reporterror".equals( moduleContext ) )
            {
                response.setStatus( 200 );
            }
            // When even the index page is missing, the exception leads to the catch block, which
            // sends a 404 error page.
            if( fileIn == null || out == null )
            {
                throw new FileNotFoundException( path );
            }
            // The resource is pushed through the placeholder stream first, then the buffered
            // result is swapped in as the input to copy.
            if( out instanceof PlaceholderOutputStream )
            {
                PlaceholderOutputStream placeholderStream = (PlaceholderOutputStream)out;
                byte[] buffer = new byte[4096];
                int len;
                while( ( len = fileIn.read( buffer ) ) > 0 )
                {
                    placeholderStream.write( buffer, 0, len );
                }
                fileIn.close();

                // Returns the ByteArrayOutputStream passed to the constructor above.
                out = placeholderStream.getOutputStream();
                if( out instanceof ByteArrayOutputStream )
                {
                    ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
                    // From here fileIn holds the substituted bytes and out is the real response
                    // stream.
                    fileIn = new ByteArrayInputStream( bout.toByteArray() );
                    out = response.getOutputStream();
                }
            }
            // In the buffered case, available() on the ByteArrayInputStream equals the full
            // substituted length.
            response.setContentLength( fileIn.available() );
            IOFunctions.copyData( fileIn, out );
        }
        catch( Exception e )
        {
            // Any failure is wrapped with the request path info and logged.
            ReportException ex = ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.AccessDeniedOrFileNotExists,
                                                                                        request.getPathInfo() );
            BaseUtils.printStackTrace( ex );
            // A failure while rendering the error page itself gets a fixed 500 page. Calling
            // sendError here would re-enter serveResource for "/reporterror".
            if( "/reporterror".equals( moduleContext ) )
            {
                try
                {
                    response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                    response.setContentType( "text/html" ); //$NON-NLS-1$
                    String errorPage = "<html><head><title>Internal Server Error</title></head><body><h1>500 Internal Server Error</h1><p>Error occurred displaying the error page. Please see server log for further details</p></body></html>"; //$NON-NLS-1$
                    byte[] bytes = errorPage.getBytes( "UTF-8" ); //$NON-NLS-1$
                    response.setContentLength( bytes.length );
                    ServletOutputStream os = response.getOutputStream();
                    os.write( bytes );
                    os.flush();
                }
                catch( IOException e1 )
                {
                    BaseUtils.printStackTrace( e1 );
                }
            }
            else
            {
                // sendError re-enters serveResource with the "/reporterror" context and status
                // 404.
                sendError( request, response, ex, HttpServletResponse.SC_NOT_FOUND );
            }
        }
        finally
        {
            // Runs on success and on failure, so the resource stream is closed on every path.
            if( fileIn != null )
            {
                try
                {
                    fileIn.close();
                }
                catch( IOException e )
                {
                    //ignore
                }
            }
        }
    }

    /**
     * {@inheritDoc}<br>
     * The parameter are read from a JSON string in request body.
     */
    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp )
    {
        Object result;

        // Stays null when no type was found or the type is Object, and handle then receives null.
        T param = null;
        try
        {
            // An Object type argument means the body is never read, as for ModuleListServlet.
            if( type != null && type != Object.class )
            {
                EncodedReader reader = new EncodedReader( req.getInputStream() );
                Json json = new Json();
                // The cast is unchecked; Json builds an instance of the captured type from the
                // encoded body.
                param = (T)json.fromJson( reader, type );
            }
        }
        catch( Exception e )
        {
            // If decoding fails, a fixed 500 page is written and handle is never called.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "AngularServlet Paramized Type: " + type );
                BaseUtils.debug( e );
            }
            try
            {
                resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                resp.setContentType( "text/html" ); //$NON-NLS-1$
                String errorPage = "<html><head><title>Internal Server Error</title></head><body><h1>500 Internal Server Error</h1><p>Error occured while fetching data from server. Please see server log for further details</p></body></html>"; //$NON-NLS-1$
                byte[] bytes = errorPage.getBytes( "UTF-8" ); //$NON-NLS-1$
                resp.setContentLength( bytes.length );
                ServletOutputStream os = resp.getOutputStream();
                os.write( bytes );
                os.flush();
            }
            catch( IOException e1 )
            {
                BaseUtils.printStackTrace( e1 );
            }
            return;
        }

        // A null result leaves the response body empty, since writeJson writes nothing for null.
        result = handle( req, resp, param );

        writeJson( req, resp, result );
    }

    /**
     * @param result a object that should a writed in a json
     * @param req the request
     * @param resp the response
     */
    public static void writeJson( HttpServletRequest req, HttpServletResponse resp, Object result )
    {
        try
        {
            if( result != null )
            {
                String agent = req.getHeader( "User-Agent" );
                // The flag starts true for "MSIE 8" or "MSIE 7" agents and is then inverted. As a
                // result EncodedWriter is used for all other agents, and a UTF-8
                // OutputStreamWriter for those two.
                boolean needTypeAdapterForObject = agent != null && ( agent.contains( "MSIE 8" ) || agent.contains( "MSIE 7" ) ); //$NON-NLS-1$  //$NON-NLS-2$
                needTypeAdapterForObject = !needTypeAdapterForObject;
                StringBuilder data = new StringBuilder();
                Json json = new Json();
                // The whole object is serialized into memory first, so a serialization error
                // occurs before any byte is written.
                json.toJson( result, data );
                StringReader reader = new StringReader( data.toString() );
                Writer out = null;
                if( needTypeAdapterForObject )
                {
                    out = new EncodedWriter( resp.getOutputStream() );
                }
                else
                {
                    out = new OutputStreamWriter( resp.getOutputStream(), "UTF-8" );
                }

                char[] buffer = new char[4096];
                int len;
                // Copies the JSON text in 4096-char chunks until read returns -1.
                while( ( len = reader.read( buffer ) ) > 0 )
                {
                    out.write( buffer, 0, len );
                }
                // Both writer types may buffer, so without flush part of the JSON could stay
                // unwritten.
                out.flush();
                reader.close();
            }
        }
        catch( Exception e )
        {
            // Write failures are swallowed and logged only in debug mode.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
    }

    /**
     * Handle a post request with parameters.
     * 
     * @param req HTTP servlet request.
     * @param resp HTTP servlet response.
     * @param param arguments of the client
     * @return the result that is written as JSON, or null for no response body
     */
    public abstract Object handle( HttpServletRequest req, HttpServletResponse resp, T param );

    /**
     * Current file version of the remote interface.
     * 
     * @return file version
     */
    public static String getVersion()
    {
        // Joins three numeric parts with dots and appends v; with v empty, the result has
        // major.minor.build form. It fills the [[version]] placeholder in parsed pages.
        StringBuffer version = new StringBuffer();
        String v = "";
        version.append( 13 );
        version.append( "." ); //$NON-NLS-1$
        version.append( 1 );
        version.append( "." ); //$NON-NLS-1$
        version.append( "225" ); //$NON-NLS-1$
        version.append( v );
        return version.toString();
    }

}
