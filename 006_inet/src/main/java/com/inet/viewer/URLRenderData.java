package com.inet.viewer;

import com.inet.annotations.PublicApi;
import com.inet.viewer.client.InetCookieHandler;
import com.inet.viewer.i18n.MessageBundle;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.DatatypeConverter;

/**
 * This class is the built in implementation of the RenderData interface that uses HTTP to request the report data.
 */
@PublicApi
public class URLRenderData implements RenderData {

    private static final String timeoutMessage = MessageBundle.getMsg( "error.renderdata.ignoring_timeout" ); //$NON-NLS-1$
    private final Properties reportProperties = new Properties();
    private Properties exportProperties;
    private boolean promptOnRefresh;
    private String reportTitle;
    private String reportLocation;
    private long generationTime;
    private String timeZoneId;
    private boolean isRefresh;
    private boolean canceled;
    private RenderState exportState;
    private boolean forceUseGet;
    private String cookie;
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;
    private WeakHashMap<HttpURLConnection, ?> connections = new WeakHashMap<>();
    private final Object connectionsLock = new Object();

    private static final Hashtable<String, String> mimeExtensions = new Hashtable<>();

    private static class RenderState {
        private InputStream stream;
        private int contentLength;
        private URLConnection connection;
    }

    // MIME type to file extension mapping
    static {
        mimeExtensions.put( "application/crystalclear", "bin" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "application/clearreports", "bin" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "application/pdf", "pdf" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "application/ps", "ps" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "application/msword", "rtf" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "application/rtf", "rtf" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "application/jra", "jra" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "application/jar", "jar" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "text/rtf", "rtf" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "application/vnd.ms-excel", "xls" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "text/x-comma-separated-values", "csv" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "text/comma-separated-values", "csv" );//$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "text/xml", "xml" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "text/plain", "txt" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "text/html", "htm" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "image/svg+xml", "svg" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "image/bmp", "bmp" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "image/gif", "gif" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "image/png", "png" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "image/jpeg", "jpg" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "application/zip", "zip" ); //$NON-NLS-1$ //$NON-NLS-2$
        mimeExtensions.put( "application/vnd.oasis.opendocument.spreadsheet", "ods" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Constructs a URLRenderDate using the given URL String to obtain the report pages. You can choose later another
     * report using the setReportLocation method.
     *
     * @param requestURL
     *            The given report location.
     */
    public URLRenderData( String requestURL ) {
        // Generation time is in seconds; it and the time zone go with every request as vgen and
        // timezone.
        generationTime = ( System.currentTimeMillis() ) / 1000;
        timeZoneId = TimeZone.getDefault().getID();
        setReportLocation( requestURL );
    }

    /**
     * Constructs a URLRenderDate using the given URL to obtain the Server and Report. You can choose later another
     * report using the setReportLocation method.
     *
     * @param url
     *            The given report location.
     * @see #setReportLocation
     */
    public URLRenderData( URL url ) {
        generationTime = ( System.currentTimeMillis() ) / 1000;
        timeZoneId = TimeZone.getDefault().getID();
        setReportLocation( url.toString() );
    }

    /**
     * Sets the URL that has to be called to obtain the report pages. The query part of the URL is parsed into report
     * properties.
     *
     * @param url
     *            The url
     */
    @Override
    public void setReportLocation( String url ) {
        if( url == null ) {
            return;
        }

        // The stored location always ends in "?" so buildGetUrl can append parameters directly.
        int qPos = url.indexOf( '?' );
        if( qPos >= 0 ) {
            String queryStr = url.substring( qPos + 1 );
            url = url.substring( 0, qPos + 1 );
            parseQuery( queryStr );
        } else {
            url += '?';
        }
        reportLocation = url;
        reset();
    }

    /**
     * Splits on & and = while keeping the delimiters, so "a=1&b" stores a=1 and b with an empty
     * value; a second "=" in a pair makes the last piece the value.
     */
    private void parseQuery( String queryStr ) {
        StringTokenizer tok = new StringTokenizer( queryStr, "&=", true ); //$NON-NLS-1$
        boolean lookingForName = true;
        String name = ""; //$NON-NLS-1$
        String value = ""; //$NON-NLS-1$
        String prevToken = ""; //$NON-NLS-1$
        while( tok.hasMoreTokens() ) {
            prevToken = tok.nextToken();
            if( prevToken.equals( "&" ) ) { //$NON-NLS-1$
                storeParameter( name, value );
                lookingForName = true;
                name = ""; //$NON-NLS-1$
                value = ""; //$NON-NLS-1$
            } else if( prevToken.equals( "=" ) ) { //$NON-NLS-1$
                lookingForName = false;
            } else if( lookingForName ) {
                name = prevToken;
            } else {
                value = prevToken;
            }
        }
        storeParameter( name, value );
    }

    private void storeParameter( String name, String value ) {
        try {
            // promptonrefresh only sets the flag and is not kept as a report property; values
            // other than true or false are ignored.
            if( "promptonrefresh".equalsIgnoreCase( name ) ) { //$NON-NLS-1$
                if( "true".equalsIgnoreCase( value ) ) { //$NON-NLS-1$
                    setPromptOnRefresh( true );
                } else if( "false".equalsIgnoreCase( value ) ) { //$NON-NLS-1$
                    setPromptOnRefresh( false );
                }
                return;
            }

            try {
                // Names are lowercased after decoding to match setReportProperty; if decoding
                // fails the raw text is stored.
                name = URLDecoder.decode( name, "UTF-8" ).toLowerCase();
                name = decodeNumericEntities( name );
            } catch( IllegalArgumentException e ) {
                ViewerUtils.debug( "Error: " + name + " could not be decoded. Reason: " );
                e.printStackTrace( ViewerUtils.getLogStream() );
            }
            try {
                value = URLDecoder.decode( value, "UTF-8" );
                value = decodeNumericEntities( value );
            } catch( IllegalArgumentException e ) {
                ViewerUtils.debug( "Error: " + value + " could not be decoded. Reason: " );
                e.printStackTrace( ViewerUtils.getLogStream() );
            }
            reportProperties.put( name, value );
        } catch( UnsupportedEncodingException e ) {
            ViewerUtils.error( e.toString() );
            reportProperties.put( name, value );
        }
    }

    /**
     * Replaces decimal references like "&#65;" with the character, here "A"; a reference that does
     * not parse is left as is and the scan goes on after it.
     */
    private static String decodeNumericEntities( String value ) {
        StringBuilder sb = new StringBuilder( value );
        int pos = 0;
        while( ( pos = sb.indexOf( "&#", pos ) ) >= 0 ) {
            int spos = sb.indexOf( ";", pos );
            if( spos < 0 ) {
                break;
            }
            try {
                // The cast keeps only the low 16 bits, so values above 65535 wrap.
                char c = (char)Integer.parseInt( sb.substring( pos + 2, spos ) );
                sb.delete( pos, spos + 1 );
                sb.insert( pos, c );
            } catch( NumberFormatException ex ) {
                // ignore
            }
            pos++;
        }

        return sb.toString();
    }

    /**
     * Returns the URL that has to be called to obtain the report pages, without the parsed query parameters.
     *
     * @return The url.
     */
    @Override
    public String getReportLocation() {
        return reportLocation;
    }

    /**
     * Keys and values are written as given, without encoding; callers encode them beforehand.
     */
    private static String encodeProperties( Properties props ) {
        StringBuilder propsString = new StringBuilder();
        for( Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String value = props.getProperty( key, "" ); //$NON-NLS-1$
            propsString.append( key ).append( '=' ).append( value );
            if( e.hasMoreElements() ) {
                propsString.append( '&' );
            }
        }
        return propsString.toString();
    }

    private static void writeFormBody( Properties props, URLConnection con ) throws IOException {
        con.setDoOutput( true );
        con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
        PrintWriter pw = new PrintWriter( con.getOutputStream() );

        for( Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String value = props.getProperty( key, "" ); //$NON-NLS-1$
            // Every pair ends in "&", including the last, unlike in the GET query.
            pw.print( key + "=" + value + "&" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        pw.close();
    }

    private void configureConnection( HttpURLConnection con, Properties props, boolean get, boolean alwaysUsePost )
            throws IOException {
        if( con instanceof HttpsURLConnection ) {
            HttpsURLConnection httpsCon = ((HttpsURLConnection)con);
            if( sslSocketFactory != null ) {
                httpsCon.setSSLSocketFactory( sslSocketFactory );
            }
            if( hostnameVerifier != null ) {
                httpsCon.setHostnameVerifier( hostnameVerifier );
            }
        }

        if( cookie != null ) {
            con.setRequestProperty( "Cookie", cookie );
        }

        con.setRequestProperty( "Accept-Encoding", "gzip, identity" );

        // Every connection is remembered so stop() can disconnect it from another thread; the weak
        // map lets finished connections be collected without explicit removal.
        synchronized( connectionsLock ) {
            connections.put( con, null );
        }

        // The body is written before connect(), since setDoOutput must be set before the
        // connection opens; a GET that was too long for the URL also gets a body here.
        if( !get || alwaysUsePost ) {
            writeFormBody( props, con );
        }

        con.connect();
    }

    /**
     * Sends the request to the server. The response-code and the Mimetype of the response has to be checked. The String
     * export_fmt is used to check the Mimetype of the response. If something other than a OK response-code or the
     * proper Mimetype is received a ViewerException is thrown.
     *
     * @param state
     *            Holds information about the request
     * @param props
     *            Report properties
     * @param export_fmt
     *            Report export format
     * @param get
     *            true to send a GET request
     * @throws IOException
     *             выбрасывается, когда во время выполнения запроса возникает ошибка
     * @throws ViewerException
     *             ViewerException
     */
    void fetchResponse( RenderState state, Properties props, String export_fmt, boolean get ) throws IOException, ViewerException {
        boolean usePost = false;

        String url = reportLocation;
        get = get || forceUseGet;
        if( get ) {
            String getReq = buildGetUrl( props );
            if( getReq != null ) {
                url = getReq;
            } else {
                usePost = true;
            }
        }

        HttpURLConnection con = (HttpURLConnection)new URL( url ).openConnection();
        configureConnection( con, props, get, usePost );
        state.connection = con;

        try {
            state.stream = con.getInputStream();
        } catch( ProtocolException ex ) {
            // A ProtocolException on a challenge gets one retry with Basic credentials from the
            // Authenticator; the new connection has to be configured and connected again.
            con = retryWithBasicAuth( con );
            if( con == null ) {
                throw ex;
            }
            configureConnection( con, props, get, usePost );
            state.connection = con;
            state.stream = con.getInputStream();
        }
        checkCanceled();

        // Cookies received are passed through the default CookieHandler, installing one if none
        // exists, and the first resulting Cookie value is kept for later requests.
        String cookieField = con.getHeaderField( "Set-Cookie" );
        if( cookieField != null ) {
            CookieHandler cookieHandler = CookieHandler.getDefault();
            if( cookieHandler == null ) {
                try {
                    cookieHandler = (CookieHandler)Class.forName( "java.net.CookieManager" ).newInstance();
                } catch( Throwable ex ) {
                    cookieHandler = new InetCookieHandler();
                }
                CookieHandler.setDefault( cookieHandler );
            }
            try {
                cookieHandler.put( con.getURL().toURI(), con.getHeaderFields() );
                Map<String, List<String>> cookies = cookieHandler.get( con.getURL().toURI(), con.getHeaderFields() );
                if( cookies.containsKey( "Cookie" ) ) {
                    List<String> cookieList = cookies.get( "Cookie" );
                    if( cookieList != null && cookieList.size() > 0 ) {
                        String cookieField2 = cookieList.get( 0 );
                        if( cookieField2 != null && cookieField2.length() > 0 ) {
                            setCookie( cookieField2 );
                        }
                    }
                }
            } catch( URISyntaxException ex ) {
                ViewerUtils.printStackTrace( ex );
            }
        }

        state.contentLength = con.getContentLength();

        String serverContentType = con.getContentType();
        if( serverContentType == null ) {
            throw new ViewerException( MessageBundle.getMsg( "error.renderdata.contentType_returns_null" ) //$NON-NLS-1$
                    + " " + con.getContentLength() ); //$NON-NLS-1$
        }
        // A gzip body has an unknown decoded length, so the length is reset to -1 and readers must
        // read to end of stream.
        if( "gzip".equals( con.getContentEncoding() ) ) {
            state.stream = new GZIPInputStream( state.stream, 8192 );
            state.contentLength = -1;
        }

        // Parameters like "; charset=..." are cut off before looking up the extension.
        int contentTypeEnd = serverContentType.indexOf( ';' );
        if( contentTypeEnd != -1 ) {
            serverContentType = serverContentType.substring( 0, contentTypeEnd );
        }

        String extension = mimeExtensions.get( serverContentType );
        // For a matching type the stream is left open for the caller to read; every other path
        // ends in an exception.
        if( extension != null && matchesMimeType( export_fmt, extension ) ) {
            return;
        }
        // A token body is parsed only so a server error token surfaces as a ViewerException.
        if( "bin".equals( extension ) ) { //$NON-NLS-1$
            TokenData td = new TokenData();
            td.data = readAllBody( state );
            td.readTokens(); // throws ViewerException
        }

        checkCanceled();
        String bodyStr = null;
        try {
            // Only the first 1024 bytes of an unexpected body go into the error, to show what the
            // server sent.
            byte[] bodyNip = new byte[1024];
            int len = state.stream.read( bodyNip );
            state.stream.close();
            if( len > 0 ) {
                bodyStr = TokenData.bytesToString( bodyNip, 0, len );
            } else {
                bodyStr = "no data";
            }
        } catch( Throwable th ) {
            ViewerUtils.printStackTrace( th );
        }
        throw new ViewerException( 0, MessageBundle.getMsg( "error.renderdata.wrong_mime_type" ) + " " + serverContentType, //$NON-NLS-1$
                export_fmt, null, null, null, 0, bodyStr );
    }

    private static HttpURLConnection retryWithBasicAuth( HttpURLConnection con ) {
        try {
            // If the response has no WWW-Authenticate header the list is null and the loop throws
            // NullPointerException, which is not caught here.
            for( String header : con.getHeaderFields().get( "WWW-Authenticate" ) ) {
                if( header.toUpperCase().startsWith( "BASIC" ) ) {
                    URL url = con.getURL();
                    PasswordAuthentication pw = Authenticator.requestPasswordAuthentication( url.getHost(), null,
                            url.getPort(), url.getProtocol(), "", "BASIC", url, Authenticator.RequestorType.SERVER );
                    if( pw != null ) {
                        // user:password is encoded as UTF-8 and then Base64, e.g. "a:b" becomes
                        // "YTpi".
                        String userpassword = pw.getUserName() + ':' + new String(pw.getPassword());
                        String authString = DatatypeConverter.printBase64Binary( userpassword.getBytes( "UTF-8" ) );
                        con = (HttpURLConnection)url.openConnection();
                        con.setRequestProperty( "Authorization", "Basic " + authString );
                        return con;
                    }
                }
            }
        } catch( IOException ex ) {
            ViewerUtils.printStackTrace( ex );
        }
        return null;
    }

    String buildGetUrl( Properties props ) {
        String url = reportLocation;
        String params = encodeProperties( props );
        if( !url.endsWith( "?" ) ) {
            url += '&';
        }
        url += params;
        // A GET URL longer than 1023 characters is refused unless GET is forced; null tells the
        // caller to send the parameters as a POST body to the bare report location instead.
        if( url.length() > 1023 && !forceUseGet ) {
            return null;
        }
        return url;
    }

    private boolean matchesMimeType( String exportFormat, String extension ) {
        String mimeType = exportFormat;
        // Format "data" is expected to come back as CSV; image exports may arrive as a zip archive
        // of pages.
        if( mimeType.equalsIgnoreCase( "data" ) ) { //$NON-NLS-1$
            mimeType = "csv"; //$NON-NLS-1$
        } else if( "zip".equals( extension ) ) { //$NON-NLS-1$
            if( "jpg".equals( mimeType ) || "png".equals( mimeType ) || "gif".equals( mimeType ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    || "bmp".equals( mimeType ) ) { //$NON-NLS-1$
                return true;
            }
        }
        // Prefix match, so a format such as "xlsx" also matches extension "xls".
        return mimeType.toLowerCase().startsWith( extension );
    }

    private byte[] sendRequest( Properties props, String export_fmt ) throws ViewerException {
        return requestWithRetry( props, export_fmt, true, null );
    }

    private byte[] requestWithRetry( Properties props, String export_fmt, boolean requestRetry, RenderState retryState ) throws ViewerException {
        if( EventQueue.isDispatchThread() ) {
            ViewerUtils.debug( "contacting server on EDT..." );
            ViewerUtils.printStackTrace( new ViewerException( "debug info" ) );
        }
        // Only a 504 response or a socket timeout loops back for another attempt; every other path
        // returns or throws.
        while( requestRetry ) {
            RenderState state = ( retryState == null ) ? new RenderState() : retryState;
            try {
                // The first attempt is always POST; any failure not decided by server version,
                // forceUseGet or cancel falls back to a single GET attempt further down.
                boolean hasError = true;
                try {
                    fetchResponse( state, props, export_fmt, false );
                    hasError = false; // response is now ok
                } catch( ViewerException vex ) {
                    try {
                        hasError = handleRedirect( state, props, export_fmt );
                    } catch( ViewerException vex2 ) {
                        vex = vex2; // will throw this later if server check fails
                    }
                    if( hasError ) {
                        // An exception carrying a server version came from the server itself, so
                        // retrying with GET would not help and it is rethrown.
                        if( !forceUseGet && ( vex.srvVersion == null || vex.srvVersion.length() <= 0 )
                                && !canceled ) {
                            ViewerUtils.debug( "Encountered: " + vex.getMessage() + " while trying POST request." );
                        } else {
                            throw vex;
                        }
                    }
                } catch( IOException ex ) {
                    if( state.connection instanceof HttpURLConnection ) {
                        HttpURLConnection con = (HttpURLConnection)state.connection;
                        int responseCode = con.getResponseCode();
                        // 401 is rethrown at once, since a GET retry would fail in the same way.
                        if( responseCode == 401 ) {
                            throw ex;
                        }
                        if( responseCode >= 300 && responseCode <= 399 ) {
                            ViewerUtils.debug( "encountered HTTP " + responseCode + " --> "
                                    + con.getHeaderField( "Location" ) );
                        }
                        InputStream is = con.getErrorStream();
                        if( is != null ) {
                            String contentType = con.getContentType();
                            if( "gzip".equals( con.getContentEncoding() ) ) {
                                is = new GZIPInputStream( is, 8192 );
                            }
                            ByteArrayOutputStream baos = readStream( is );
                            ViewerUtils.debug( decodeResponseText( baos, contentType ) );
                        }
                    }
                    if( !forceUseGet && !canceled ) {
                        ViewerUtils.debug( "Encountered: " + ex.getMessage() + " while trying POST request." );
                    } else {
                        throw ex;
                    }
                }

                if( hasError ) {
                    ViewerUtils.debug( " => Fallback to HTTP GET Request instead of POST" );
                    fetchResponse( state, props, export_fmt, true );
                    // Export requests pass a retryState and read the body later in chunks, so
                    // nothing is read here for them.
                    return ( retryState == null ) ? readAllBody( state ) : null;
                }
                if( retryState != null ) {
                    return null;
                }
                byte[] data = readAllBody( state );
                // Checksums are only verified for responses other than page count and ping; with
                // GET forced, a failed checksum is returned as is.
                String cmd = props.get( "cmd" ).toString(); //$NON-NLS-1$
                if( cmd == null || !cmd.equals( "get_pg_count" ) //$NON-NLS-1$
                        && !cmd.equals( "ping" ) ) { // no checksum check for get_pg_count and ping //$NON-NLS-1$
                    if( !checkAdler32( data ) && !forceUseGet ) {
                        ViewerUtils.debug( "Encountered Checksum Problem!" );
                    } else {
                        return data;
                    }
                    ViewerUtils.debug( " => Fallback to HTTP GET Request instead of POST" );
                    fetchResponse( state, props, export_fmt, true );
                    return ( retryState == null ) ? readAllBody( state ) : null;
                }
                return data;
            } catch( SocketTimeoutException ex ) {
                checkCanceled();
                ViewerUtils.debug( timeoutMessage );
            } catch( IOException ex ) {
                ViewerUtils.error( "Problem when attemping to connect via GET with URL '" + reportLocation + "'" );
                checkCanceled();
                try {
                    if( state.connection instanceof HttpURLConnection ) {
                        HttpURLConnection con = (HttpURLConnection)state.connection;
                        int responseCode = con.getResponseCode();
                        // Gateway timeout is treated like a socket timeout and the whole request
                        // is sent again.
                        if( responseCode == 504 ) { // gateway timeout: ignore it and retry
                            ViewerUtils.debug( timeoutMessage );
                            continue;
                        } else {
                            InputStream is = con.getErrorStream();
                            String contentType = con.getContentType();
                            if( is != null && "gzip".equals( con.getContentEncoding() ) ) {
                                is = new GZIPInputStream( is, 8192 );
                            }
                            ByteArrayOutputStream baos = is == null ? new ByteArrayOutputStream() : readStream( is );
                            String extension = contentType == null ? null : mimeExtensions.get( contentType );
                            if( "bin".equals( extension ) ) { //$NON-NLS-1$
                                try {
                                    TokenData td = new TokenData();
                                    td.data = baos.toByteArray();
                                    td.readTokens(); // throws ViewerException
                                } catch( ViewerException vex ) {
                                    throw vex;
                                } catch( Throwable th ) {
                                    // ignore
                                }
                            }
                            // server error
                            String output = decodeResponseText( baos, contentType );
                            ViewerUtils.debug( output );
                            // An HTML error page is shown as the message; otherwise server text
                            // longer than 5 characters is attached as the stack trace.
                            if( output.startsWith( "<html>" ) ) { //$NON-NLS-1$
                                throw ViewerException.createViewerExceptionWithMessage( output, ex );
                            }
                            ViewerException vex = ViewerException.createViewerException( ex );
                            if( output.length() > 5 ) {
                                vex.stacktrace = output;
                            }
                            throw vex;
                        }
                    } else if( state.stream != null ) {
                        state.stream.close();
                    }
                } catch( IOException ex2 ) {
                    // ignore and throw original ex
                }
                throw ViewerException.createViewerException( ex );
            } catch( Exception ex ) {
                try {
                    state.stream.close();
                } catch( Exception ex2 ) {
                    // ignore
                }
                checkCanceled();
                throw ViewerException.createViewerException( ex );
            }
        }
        return null;
    }

    /**
     * Returns false only when a 3xx pointed to a new location and the POST to it succeeded; the
     * new location replaces reportLocation for all later requests.
     */
    private boolean handleRedirect( RenderState state, Properties props, String export_fmt ) throws ViewerException, IOException {
        if( state.connection instanceof HttpURLConnection ) {
            HttpURLConnection con = (HttpURLConnection)state.connection;
            int responseCode = con.getResponseCode();
            if( responseCode >= 300 && responseCode <= 399 ) {
                // may have redirected, set new url and try POST again
                String loc = con.getHeaderField( "Location" );
                // A redirect back to the same location is not followed, which avoids endless
                // redirect loops.
                if( loc != null && !loc.equals( reportLocation ) ) {
                    ViewerUtils.debug( "Redirect from: " + reportLocation + " to: " + loc );
                    reportLocation = loc; // override initial setReportLocation
                    fetchResponse( state, props, export_fmt, false );
                    return false;
                }
            }
        }
        return true;
    }

    private ByteArrayOutputStream readStream( InputStream is ) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if( is != null ) {
            byte[] buffer = new byte[1024];
            int len;
            while( ( len = is.read( buffer ) ) != -1 ) {
                baos.write( buffer, 0, len );
            }
        }
        return baos;
    }

    /**
     * The charset follows "charset=" to the end of the header, with one pair of matching quotes
     * removed; an unknown charset falls back to the platform default.
     */
    private String decodeResponseText( ByteArrayOutputStream baos, String contentType ) {
        String charset = "utf8"; //$NON-NLS-1$
        if( contentType != null ) {
            int i = contentType.indexOf( "charset=" );
            if( i > 0 ) {
                charset = contentType.substring( i + "charset=".length() );
                int len = charset.length();
                if( len > 2 ) {
                    char c = charset.charAt( 0 );
                    if( c == charset.charAt( len - 1 ) ) {
                        if( c == '\'' || c == '"' ) {
                            charset = charset.substring( 1, len - 1 );
                        }
                    }
                }
            }
        }
        try {
            return baos.toString( charset );
        } catch( UnsupportedEncodingException ex ) {
            // ignore
        }
        return baos.toString();
    }

    private boolean checkAdler32( byte[] data ) {
        // data contains a 4 byte checksum
        int ptr = data.length - 4;
        // Fewer than 4 bytes cannot hold a checksum, so such a response always counts as a
        // checksum failure.
        if( ptr < 0 ) {
            return false;
        }
        // The last 4 bytes are a big-endian Adler-32 of everything before them; the first byte is
        // not masked, so its sign lands in bit 31, which matches the int cast of the computed
        // value below.
        int checksum = ( data[ptr++] << 24 ) + ( ( data[ptr++] & 0xFF ) << 16 ) + ( ( data[ptr++] & 0xFF ) << 8 )
                + ( ( data[ptr++] & 0xFF ) << 0 );

        Adler32 adler32 = new Adler32();
        adler32.update( data, 0, data.length - 4 );
        return (int)adler32.getValue() == checksum;
    }

    void reset() {
        exportState = null;
    }

    private byte[] readAllBody( RenderState state ) throws IOException {
        return readChunk( state, state.contentLength, true );
    }

    /**
     * Reads the requested number of bytes from the request. If the number of bytes is not positive, the whole
     * remaining stream is read. If strict is set to false, this method will return the bytes read so far, or null if
     * no bytes were sent, when the stream ends early. Otherwise, an exception will be thrown.
     *
     * @param state
     *            Describe the performed request
     * @param expLength
     *            The size of the data that should be read in byte
     * @param strict
     *            True if an exception will be thrown if the stream ends early. False if the method will return the
     *            data read so far in that case.
     * @return The response data as byte array.
     * @throws IOException
     *             if an I/O error occurs
     */
    private byte[] readChunk( RenderState state, int expLength, boolean strict ) throws IOException {
        checkCanceled();
        int len;
        byte[] data;
        if( expLength > 0 ) { // content length is known
            data = new byte[expLength];
            int cnt = 0;
            len = expLength;
            while( len > 0 ) {
                int ret = state.stream.read( data, cnt, len );
                if( ret < 0 ) {
                    if( strict ) {
                        throw new ViewerException( MessageBundle.getMsg( "error.renderdata.wrong_packet_size_received" ) //$NON-NLS-1$
                                + " " + cnt + " " //$NON-NLS-1$ //$NON-NLS-2$
                                + MessageBundle.getMsg( "error.renderdata.bytes_expected" ) + " " + ( len + cnt ) ); //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        if( cnt > 0 ) {
                            byte[] tmp = new byte[cnt];
                            System.arraycopy( data, 0, tmp, 0, cnt );
                            return tmp;
                        } else {
                            return null;
                        }
                    }
                }
                len -= ret;
                cnt += ret;
            }
            return data;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 4];
            int readLen;
            while( ( readLen = state.stream.read( buffer ) ) != -1 ) {
                baos.write( buffer, 0, readLen );
            }
            data = baos.toByteArray();
        }
        return data;
    }

    /**
     * Get the data of one page. This might take a while.
     *
     * @param page
     *            The requested page. The first page has the number 1. The highest number is the number of pages.
     * @return An array containing the data for the page
     * @throws ViewerException
     *             if the backend send an error event
     */
    @Override
    public byte[] getPageData( int page ) throws ViewerException {
        if( page < 1 ) {
            throw new ViewerException( "Page out of allowed range: " + page );
        }
        byte[] data = sendRequest( buildPageParams( "get_pg", page ), "bin" ); //$NON-NLS-1$ //$NON-NLS-2$
        TokenData tdata = new TokenData();
        tdata.data = data;
        tdata.readTokens();
        return data;
    }

    /**
     * Refreshes a page and returns the data. This might take a while.
     *
     * @param page
     *            The page that should be refreshed.
     * @return The page data
     * @throws ViewerException
     *             if the backend send an error event
     * @see RenderData#refreshPageData(int)
     */
    @Override
    public byte[] refreshPageData( int page ) throws ViewerException {
        isRefresh = true;
        // reset a previous cancel
        canceled = false;
        return sendRequest( buildPageParams( "rfsh", page ), "bin" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Gets the number of pages.
     *
     * @return The number of pages
     * @throws ViewerException
     *             if the backend send an error event.
     */
    @Override
    public int getPageCount() throws ViewerException {
        byte[] data = sendRequest( pageCountParams(), "bin" ); //$NON-NLS-1$
        // Four bytes are a big-endian page count; anything else is parsed as tokens so a server
        // error is thrown.
        if( data.length == 4 ) {
            return ( data[0] << 24 ) + ( ( data[1] & 0xFF ) << 16 ) + ( ( data[2] & 0xFF ) << 8 )
                    + ( ( data[3] & 0xFF ) << 0 );
        }
        TokenData tdata = new TokenData();
        tdata.data = data;
        tdata.readTokens();
        throw new ViewerException( new String( "unknown data from the server: " + data ) );
    }

    /**
     * Checks if the page count limitation has been exceeded. Returns true if the limitation has been exceeded.
     *
     * @return Return true if page count limitation has been exceeded.
     * @throws ViewerException
     *             if the backend send an error event.
     */
    @Override
    public boolean isPageLimitExceeded() throws ViewerException {
        Properties props = commonProperties();
        props.put( "cmd", "get_pg_limit" ); //$NON-NLS-1$ //$NON-NLS-2$
        byte[] data = sendRequest( props, "bin" );
        PageLimitInfo pageLimitInfo = new PageLimitInfo();
        pageLimitInfo.data = data;
        pageLimitInfo.readTokens();

        return pageLimitInfo.isPageLimitExceeded();
    }

    /**
     * Get the next chunk of export data. This method will be called until it returns null. getExportChunkCount must be
     * called before using this method.
     *
     * @return The next part of the data or null if every part has been sent.
     * @throws ViewerException
     *             if the backend send an error event.
     * @see RenderData#getExportChunkCount(Properties)
     */
    @Override
    public byte[] getNextExportChunk() throws ViewerException {
        if( exportProperties == null ) {
            throw new ViewerException( MessageBundle.getMsg( "error.renderdata.getChunkCount_needed" ) ); //$NON-NLS-1$
        }
        while( true ) {
            try {
                if( exportState == null ) {
                    return null;
                }
                // With an unknown length, 4096-byte pieces are read until the stream ends; the
                // empty read sets exportState to null and returns null.
                if( exportState.contentLength < 0 ) {
                    byte[] chunk = readChunk( exportState, 1024 * 4, false );
                    if( chunk == null ) {
                        exportState = null;
                    }
                    return chunk;
                }

                // The remainder below 4096 is read as the last chunk; contentLength counts the
                // bytes still to come.
                if( exportState.contentLength < 1024 * 4 ) {
                    byte[] chunk = readAllBody( exportState );
                    exportState = null;
                    return chunk;
                }
                exportState.contentLength -= 1024 * 4;
                return readChunk( exportState, 1024 * 4, true );
            } catch( SocketTimeoutException ex ) {
                checkCanceled();
                ViewerUtils.debug( timeoutMessage );
            } catch( Exception ex ) {
                try {
                    exportState.stream.close();
                } catch( Exception ex2 ) {
                    // ignore
                }
                checkCanceled();
                throw ViewerException.createViewerException( ex );
            }
        }
    }

    /**
     * Retrieves the chunk counts of the export data. This call opens the Render when the first data is received. The
     * actual data needs to get read with getNextExportChunk() using the Input Stream saved within state.
     *
     * @param props
     *            export Properties
     * @return Chunk counts or 0
     * @throws ViewerException
     *             if the backend send an error event
     * @see RenderData#getExportChunkCount(Properties)
     */
    @Override
    public int getExportChunkCount( Properties props ) throws ViewerException {
        Properties tmpProperties = commonProperties();
        tmpProperties.put( "cmd", "export" ); //$NON-NLS-1$ //$NON-NLS-2$
        // Export properties are stored before the null check, so getNextExportChunk passes its
        // check even after this throws.
        exportProperties = tmpProperties;
        if( props == null ) {
            throw new IllegalArgumentException( "Null is not supported as argument for getExportChunkCount." );
        }
        for( Enumeration<?> enu = props.propertyNames(); enu.hasMoreElements(); ) {
            String name = (String)enu.nextElement();
            String value = props.getProperty( name );
            tmpProperties.put( name, ViewerUtils.encode( value ) );
        }
        exportState = new RenderState();
        requestWithRetry( exportProperties, exportProperties.getProperty( "export_fmt" ), true, exportState );

        // Chunks of 4096 bytes rounded up, e.g. 10000 bytes gives 3; an unknown length of -1 gives
        // 0.
        return (int)Math.ceil( exportState.contentLength / (double)( 1024 * 4 ) );
    }

    /**
     * The flag is cleared before throwing, so one stop() cancels at most one pending step.
     */
    private void checkCanceled() throws ViewerException {
        if( canceled ) {
            canceled = false;
            throw new ViewerException( MessageBundle.getMsg( "error.renderdata.page_rendering_canceled" ) ); //$NON-NLS-1$
        }
    }

    /**
     * Gets the group tree as a string array format.
     *
     * @return The group tree
     * @throws ViewerException
     *             if the backend send an error event
     * @see RenderData#getGroupTree
     */
    @Override
    public byte[] getGroupTree() throws ViewerException {
        return sendRequest( groupTreeParams(), "bin" ); //$NON-NLS-1$
    }

    /**
     * @see RenderData#setReportTitle(String)
     */
    @Override
    public void setReportTitle( String title ) {
        reportTitle = title;
    }

    /**
     * @see RenderData#getReportTitle()
     */
    @Override
    public String getReportTitle() {
        return reportTitle;
    }

    // =========== Private methods ====================

    private Properties newBaseProperties() {
        Properties root = new Properties();
        root.put( "viewer", "java2" ); //$NON-NLS-1$ //$NON-NLS-2$
        root.put( "vgen", String.valueOf( generationTime ) ); //$NON-NLS-1$
        root.put( "timezone", String.valueOf( timeZoneId ) ); //$NON-NLS-1$
        return root;
    }

    private Properties commonProperties() {
        Properties root = newBaseProperties();

        if( reportProperties != null ) {
            Enumeration<?> enu = reportProperties.propertyNames();

            while( enu.hasMoreElements() ) {
                String name = (String)enu.nextElement();
                String value = reportProperties.getProperty( name );
                root.put( ViewerUtils.encode( name ), ViewerUtils.encode( value ) );
            }
        }
        return root;
    }

    private Properties buildPageParams( String cmd, int page ) {
        Properties props = commonProperties();
        // The prompt flag is sent only for the first request after a refresh, since isRefresh is
        // cleared here.
        if( isRefresh && isPromptOnRefresh() ) {
            props.put( "promptOnRefresh", "1" ); //$NON-NLS-1$ //$NON-NLS-2$
        } else if( isRefresh && !isPromptOnRefresh() ) {
            props.put( "promptOnRefresh", "0" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        isRefresh = false;

        props.put( "cmd", cmd ); //$NON-NLS-1$
        props.put( "page", String.valueOf( page ) ); //$NON-NLS-1$
        return props;
    }

    private Properties groupTreeParams() {
        Properties props = commonProperties();
        props.put( "cmd", "get_grouptree" ); //$NON-NLS-1$ //$NON-NLS-2$
        return props;
    }

    private Properties pageCountParams() {
        Properties props = commonProperties();
        props.put( "cmd", "get_pg_count" ); //$NON-NLS-1$ //$NON-NLS-2$
        return props;
    }

    // ////////////////
    // Property Table
    // ////////////////

    /**
     * Sets a report property. The key is stored in lower case. If a property with the same key exists, its value will
     * be overwritten. The properties are sent to the server with the next request.
     *
     * @param key
     *            The name of the property. It is converted to lower case.
     * @param value
     *            The value of the property. A null value removes the property.
     */
    @Override
    public final void setReportProperty( String key, String value ) {
        key = key.toLowerCase();
        if( value == null ) {
            reportProperties.remove( key );
        } else {
            reportProperties.put( key, value );
        }
        reset();
    }

    /**
     * @hidden
     */
    @Override
    public final Properties getProperties() {
        // reset() drops any running export because the caller may change the properties returned.
        reset();
        return reportProperties;
    }

    /**
     * Gets the specified property.
     *
     * @param key
     *            The name of the property.
     * @return The value of the property.
     */
    @Override
    public final String getReportProperty( String key ) {
        return reportProperties.getProperty( key );
    }

    /**
     * Sets a flag that defines if the refresh button shows an alert to select if the data should be refreshed from the
     * cache or from the database.
     *
     * @param prompt
     *            True if the message window should appear, false otherwize
     */
    @Override
    public void setPromptOnRefresh( boolean prompt ) {
        reset();
        promptOnRefresh = prompt;
    }

    /**
     * Returns true if the prompt on refresh functionality is activated, false otherwize
     *
     * @return True if the alert box pops up on refresh or not
     */
    @Override
    public boolean isPromptOnRefresh() {
        return promptOnRefresh;
    }

    // ///////////////////////////////
    // End of property editor methods
    // ///////////////////////////////

    /**
     * Obtains a copy of this option object.
     *
     * @return The copy of this RenderData
     */
    @Override
    public RenderData getCopy() {
        // The copy keeps connection settings, properties and the prompt flag but not export state,
        // title or cancel state.
        URLRenderData copy = new URLRenderData( getReportLocation() );
        copy.promptOnRefresh = promptOnRefresh;
        copy.isRefresh = isRefresh;
        copy.forceUseGet = forceUseGet;
        copy.reportProperties.putAll( reportProperties );
        copy.cookie = cookie;
        copy.sslSocketFactory = sslSocketFactory;
        copy.hostnameVerifier = hostnameVerifier;
        return copy;
    }

    /**
     * Cancels the pending page request. This method can be called while getPageData() is running in another thread; the
     * pending request is aborted with a ViewerException and open connections are disconnected.
     */
    @Override
    public void stop() {
        // The flag is read by checkCanceled at the next step of the running request, which clears
        // it and throws.
        canceled = true;
        // requestRetry is false, so this call never enters the loop and always returns null
        // without sending a request.
        requestWithRetry( buildPageParams( "stop", 1 ), "bin", false, null );

        WeakHashMap<HttpURLConnection, ?> map;
        // The map is swapped under the lock and disconnected outside it, so new requests can
        // register while the old connections are being closed.
        synchronized( connectionsLock ) {
            map = connections;
            connections = new WeakHashMap<>();
        }
        for( URLConnection connection : map.keySet() ) {
            if( connection != null && connection instanceof HttpURLConnection ) {
                ((HttpURLConnection)connection).disconnect();
            }
        }
    }

    /**
     * Sends the request for searching to a server.
     *
     * @param phrase
     *            String that will be searched for
     * @param startPage
     *            index of the page where the search starts. This is a one-based index.
     * @param flags
     *            search flags. These flags are passed to the server which searches the text.
     * @return response data of the search
     */
    @Override
    public byte[] search( String phrase, int startPage, int flags ) {
        Properties props = commonProperties();
        props.put( "cmd", "search" ); //$NON-NLS-1$ //$NON-NLS-2$
        props.put( "phrase", ViewerUtils.encode( phrase ) ); //$NON-NLS-1$
        props.put( "page", Integer.toString( startPage ) ); //$NON-NLS-1$
        props.put( "flags", Integer.toString( flags ) ); //$NON-NLS-1$
        return sendRequest( props, "bin" );
    }

    /**
     * Gets the data of a font from the server.
     *
     * @param fontID
     *            ID of the font
     * @return Font data
     */
    @Override
    public byte[] getFontData( int fontID ) {
        Properties props = commonProperties();
        props.put( "export_fmt", "font" ); //$NON-NLS-1$ //$NON-NLS-2$
        props.put( "cmd", "get_pg" ); //$NON-NLS-1$ //$NON-NLS-2$
        props.put( "page", Integer.toString( fontID ) ); //$NON-NLS-1$
        return sendRequest( props, "bin" ); //$NON-NLS-1$
    }

    /**
     * Resets the timeout counter on the server
     */
    @Override
    public void resetServerCacheTimeout() {
        Properties props = commonProperties();
        props.put( "cmd", "ping" ); //$NON-NLS-1$
        byte[] data = sendRequest( props, "bin" );
        PingResponse pingResponse = new PingResponse();
        pingResponse.data = data;
        pingResponse.readTokens();
    }

    /**
     * Sets whether GET requests are always used (true) or POST is used where possible (false, default).
     *
     * @param force
     *            true to force using a GET call
     */
    public void setForceUseGET( boolean force ) {
        forceUseGet = force;
    }

    /**
     * Returns whether GET requests are always used. (false if not set)
     *
     * @return true/false if forcing a GET call
     */
    public boolean isForceUseGET() {
        return forceUseGet;
    }

    /**
     * Sets the cookie to be send with requests to the server. The value of the given param will be used as a value of a
     * 'Cookie' header field. Use it if the server session identifier is stored inside cookie.
     *
     * @param cookie
     *            The string representing cookies.
     */
    public void setCookie( String cookie ) {
        this.cookie = cookie;
    }

    /**
     * Gets the cookie set with the setCookie method.
     *
     * @return The string representing cookies.
     */
    public String getCookie() {
        return cookie;
    }

    void clearCanceled() {
        canceled = false;
    }

    /**
     * Sets the SSLSocketFactory to be used when this instance creates sockets for secure https URL connections. If
     * <code>null</code> the default SSLSocketFactory is used which can be changed using
     * {@link HttpsURLConnection#setDefaultSSLSocketFactory(SSLSocketFactory)}.
     *
     * @param sslSocketFactory
     *            the SSL Socket Factory
     */
    public void setSslSocketFactory( SSLSocketFactory sslSocketFactory ) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Sets the HostnameVerifier to be used for new https URL connections. If <code>null</code> this connection uses the
     * default, which can be changed using {@link HttpsURLConnection#setDefaultHostnameVerifier(HostnameVerifier)}.
     *
     * @param hostnameVerifier
     *            the hostname verifier
     */
    public void setHostnameVerifier( HostnameVerifier hostnameVerifier ) {
        this.hostnameVerifier = hostnameVerifier;
    }
}
