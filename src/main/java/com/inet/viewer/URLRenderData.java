package com.inet.viewer;

import com.inet.viewer.client.InetCookieHandler;
import com.inet.viewer.i18n.MessageLookup;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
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
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * This {@link RenderData} implementation fetches the report data from a server via HTTP. Requests are sent as POST
 * requests, with a fallback to GET requests if the POST request fails.
 */
public class URLRenderData implements RenderData {

    /**
     * The message that is logged when a request timed out. No exception will be thrown and the render data will retry
     * requesting data.
     */
    private static final String timeoutMessage = MessageLookup.getMessage("error.renderdata.ignoring_timeout");

    /**
     * The report properties are the parts that are located in the reportLocation String in the <code>key=value</code>
     * parts that are separated by the ampersand ('&') delimiter.
     */
    private final Properties reportProperties = new Properties();

    /**
     * The request properties of the current export.
     */
    private Properties exportProperties;

    /**
     * Whether the server may prompt on a refresh.
     */
    private boolean promptOnRefresh;

    /**
     * The title of the report.
     */
    private String title;

    /**
     * The current fully qualified reportLocation URL.
     */
    private String reportLocation;

    /**
     * The creation time of this render data in seconds, sent as "vgen".
     */
    private long requestTime;

    /**
     * Stores the time zone of the request.
     */
    private String timeZoneId;

    /**
     * Set if a refresh of the current page is requested.
     */
    private boolean refreshRequested;

    /**
     * Set if the current process is canceled
     */
    private boolean cancelled;

    /**
     * holds the response needed for chunked export or null if the export was fully downloaded.
     */
    private Response2 exportResponse;

    /**
     * If set, the requests will use HTTP GET method instead of POST.
     */
    private boolean forceUseGet;

    /**
     * The cookie header information that is sent with the requests.
     */
    private String cookie;

    /**
     * The socket factory for SSL connections.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * The hostname verifier for SSL connections.
     */
    private HostnameVerifier hostnameVerifier;

    /**
     *
     * Holds the connections of the RenderData in order to be able to close them on cancel
     *
     */
    private WeakHashMap activeConnections = new WeakHashMap();

    /**
     * Maps mime types to file extensions of the downloaded server file.
     */
    private final static Hashtable mimeExtensions = new Hashtable();

    static {
        // key = mime type, value = file extension that is returned by the server.
        mimeExtensions.put("application/crystalclear", "bin");
        mimeExtensions.put("application/clearreports", "bin");
        mimeExtensions.put("application/pdf", "pdf");
        mimeExtensions.put("application/ps", "ps");
        mimeExtensions.put("application/msword", "rtf");
        mimeExtensions.put("application/rtf", "rtf");
        mimeExtensions.put("application/jra", "jra");
        mimeExtensions.put("application/jar", "jar");
        mimeExtensions.put("text/rtf", "rtf");
        mimeExtensions.put("application/vnd.ms-excel", "xls");
        mimeExtensions.put("text/x-comma-separated-values", "csv");
        mimeExtensions.put("text/comma-separated-values", "csv");
        mimeExtensions.put("text/xml", "xml");
        mimeExtensions.put("text/plain", "txt");
        mimeExtensions.put("text/html", "htm");
        mimeExtensions.put("image/svg+xml", "svg");
        mimeExtensions.put("image/bmp", "bmp");
        mimeExtensions.put("image/gif", "gif");
        mimeExtensions.put("image/png", "png");
        mimeExtensions.put("image/jpeg", "jpg");
        mimeExtensions.put("application/zip", "zip");
        mimeExtensions.put("application/vnd.oasis.opendocument.spreadsheet", "ods");
    }

    /**
     * Constructs a new URLRenderDAta with the given String as URL of the report to be connected to.
     *
     * @param reportLocation the location if the reportLocation.
     */
    public URLRenderData(String reportLocation) {
        requestTime = System.currentTimeMillis() / 1000;
        timeZoneId = TimeZone.getDefault().getID();
        setReportLocation(reportLocation);
    }

    /**
     * Constructs a new URLRenderDAta with the given URL instance as URL of the report to be connected to.
     *
     * @param url the url of the report.
     */
    public URLRenderData(URL url) {
        requestTime = System.currentTimeMillis() / 1000;
        timeZoneId = TimeZone.getDefault().getID();
        setReportLocation(url.toString());
    }

    public void setReportLocation(String newLocation) {
        if (newLocation == null) {
            return;
        }
        int questionMark = newLocation.indexOf('?');
        if (questionMark >= 0) {
            String queryString = newLocation.substring(questionMark + 1);
            reportLocation = newLocation.substring(0, questionMark + 1);

            parseQuery(queryString);
        } else {
            // no parameters, so we need to add one
            reportLocation = newLocation + "?";
        }

        // The location changed, so a pending export response no longer applies.
        reset();
    }

    /**
     * Parses the query string into the report properties.
     *
     * @param queryString the query part of the report location
     */
    private void parseQuery(String queryString) {
        // Delimiters come back as tokens. "a=1&b" stores a=1 and b="". In "a=b=c" the last token
        // wins, giving a=c. An empty query still stores one entry whose key and value are both
        // empty.
        StringTokenizer st = new StringTokenizer(queryString, "&=", true);
        String key = "";
        String value = "";
        String token = "";
        boolean insideKey = true;

        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.equals("&")) {
                storeParameter(key, value);
                key = "";
                value = "";
                insideKey = true;
            } else if (token.equals("=")) {
                insideKey = false;
            } else {
                if (insideKey) {
                    key = token;
                } else {
                    value = token;
                }
            }
        }
        storeParameter(key, value);
    }

    /**
     * Decodes a parameter of the query string and stores it in the report properties.
     *
     * @param key the parameter name
     * @param value the parameter value
     */
    private void storeParameter(String key, String value) {
        try {
            // 'promptOnRefresh' is treated separately, as it is a boolean field
            if ("promptonrefresh".equalsIgnoreCase(key)) {
                if ("true".equalsIgnoreCase(value)) {
                    setPromptOnRefresh(true);
                } else if ("false".equalsIgnoreCase(value)) {
                    setPromptOnRefresh(false);
                }
                return;
            }
            try {
                // Keys are lower-cased to match setReportProperty. If decoding fails, the raw key
                // is stored as given and is not lower-cased.
                key = decodeNumericEntities(URLDecoder.decode(key, "UTF-8").toLowerCase());
            } catch (IllegalArgumentException e) {
                ViewerUtils.debug("Error: " + key + " could not be decoded. Reason: ");
                e.printStackTrace(ViewerUtils.getLogStream());
            }
            try {
                value = decodeNumericEntities(URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException e) {
                ViewerUtils.debug("Error: " + value + " could not be decoded. Reason: ");
                e.printStackTrace(ViewerUtils.getLogStream());
            }
            reportProperties.put(key, value);

        } catch (UnsupportedEncodingException e) {
            ViewerUtils.error(e.toString());
            reportProperties.put(key, value);
        }
    }

    /**
     * Replaces numeric HTML entities by the characters they stand for.
     *
     * @param input the text to decode
     * @return the decoded text
     */
    private String decodeNumericEntities(String input) {
        StringBuilder buffer = new StringBuilder(input);
        int pos = 0;
        while ((pos = buffer.indexOf("&#", pos)) >= 0) {
            int posColon = buffer.indexOf(";", pos);
            if (posColon < 0) {
                break;
            }
            try {
                int c = Integer.parseInt(buffer.substring(pos + 2, posColon));
                // Example: "&#65;" becomes 'A'. Only decimal numbers parse, so "&#x41;" is left
                // alone. The cast to char keeps only the low 16 bits.
                buffer.delete(pos, posColon + 1);
                buffer.insert(pos, (char)c);
            } catch (NumberFormatException e) {
                // not a numeric entity, skip it
            }
            // The step past the inserted character means "&#38;#65;" yields "&#65;" and not 'A'. A
            // "&#" with no ';' after it ends the scan for the rest of the text.
            pos++;
        }
        return buffer.toString();
    }

    public String getReportLocation() {
        return reportLocation;
    }

    /**
     * Encodes a Properties Object into a string that contains the URL parts with key=value& .
     *
     * @param props the properties to be encoded
     * @return a string containing the encoded URL parts.
     */
    private String encodeProperties(Properties props) {
        StringBuilder buffer = new StringBuilder();
        Enumeration keys = props.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = props.getProperty(key, "");
            buffer.append(key);
            buffer.append('=');
            buffer.append(value);
            if (keys.hasMoreElements()) {
                buffer.append('&');
            }
        }
        return buffer.toString();
    }

    /**
     * Writes the properties as form encoded body of a POST request.
     *
     * @param props the properties to write
     * @param connection the connection to write to
     * @throws IOException if writing fails
     */
    private void writeFormBody(Properties props, URLConnection connection) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        PrintWriter pw = new PrintWriter(connection.getOutputStream());
        Enumeration keys = props.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = props.getProperty(key, "");
            // Every pair is followed by '&', including the last. This must run before connect,
            // because output has to be enabled first.
            pw.print(key + "=" + value + "&");
        }
        pw.close();
    }

    /**
     * Sends a request to the server and opens the response stream.
     *
     * @param resp the response that receives the connection and stream
     * @param reqProps the request properties
     * @param format the expected format
     * @param forceGET whether a GET request should be sent
     * @throws IOException if the connection fails
     * @throws ViewerException if the server returns an unexpected response
     */
    void fetchFromServer(Response2 resp, Properties reqProps, String format, boolean forceGET)
            throws IOException,
                ViewerException {
        boolean writeFile = false;
        String reportLoc = reportLocation;
        if (forceGET || forceUseGet) {
            // try to write the post request as GET
            String data = buildGetUrl(reqProps);
            if (data != null)
                reportLoc = data;
            else
                writeFile = true; /* URL too long - send the data as POST body */
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(reportLoc).openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsCon = (HttpsURLConnection)connection;
            if (sslSocketFactory != null) {
                httpsCon.setSSLSocketFactory(sslSocketFactory);
            }
            if (hostnameVerifier != null) {
                httpsCon.setHostnameVerifier(hostnameVerifier);
            }
        }
        // Add Cookie header if available

        if (cookie != null)
            connection.setRequestProperty("Cookie", cookie);

        // inform the server that we are able to use gzip compression:
        connection.setRequestProperty("Accept-Encoding", "gzip, identity");
        // add connection to hashtable to be able to close them
        activeConnections.put(connection, null);

        // A body is written for every non-GET request. It is also written when a forced GET URL
        // was too long, and then it goes to the plain location.
        if (!(forceGET || forceUseGet) || writeFile) {
            writeFormBody(reqProps, connection);
        }

        connection.connect();

        resp.connection = connection;
        // resp.connection is set before getInputStream because getInputStream throws IOException
        // on HTTP error codes, and the callers then read the response code and error stream
        // through r.connection.
        resp.stream = connection.getInputStream();

        throwIfCancelled();

        // store cookie in CookieHandler
        if (connection.getHeaderField("Set-Cookie") != null) {
            // A JVM-wide default handler is installed if none exists. It is a CookieManager
            // created by reflection, or InetCookieHandler if that fails. Only the first Cookie
            // value is kept for later requests.
            CookieHandler ch = CookieHandler.getDefault();
            if (ch == null) {
                try {
                    ch = (CookieHandler)Class.forName("java.net.CookieManager").newInstance();
                } catch (Throwable t) {
                    ch = new InetCookieHandler();
                }
                CookieHandler.setDefault(ch);
            }
            try {
                ch.put(connection.getURL().toURI(), connection.getHeaderFields());
                // update cookie header information in the current URLRenderData object
                Map headersMap = ch.get(connection.getURL().toURI(), connection.getHeaderFields());
                if (headersMap.containsKey("Cookie")) {
                    List list = (List)headersMap.get("Cookie");
                    if (list != null && list.size() > 0) {
                        String cookieStr = (String)list.get(0);
                        if (cookieStr != null && cookieStr.length() > 0)
                            setCookie(cookieStr);
                    }
                }
            } catch (URISyntaxException e) {
                // unable to store cookie
                ViewerUtils.printStackTrace(e);
            }
        }

        resp.contentLength = connection.getContentLength();
        String mime = connection.getContentType();
        if (mime == null) {
            throw new ViewerException(
                    MessageLookup.getMessage("error.renderdata.contentType_returns_null") + " " //$NON-NLS-1$
                            + connection.getContentLength());
        }

        // The Content-Length header counts the compressed bytes, so it can't be used once the
        // stream is unzipped.
        if ("gzip".equals(connection.getContentEncoding())) {
            resp.stream = new java.util.zip.GZIPInputStream(resp.stream, 8192);
            resp.contentLength = -1; // unknown now
        }

        // Parameters such as "; charset=UTF-8" are cut off so the type matches the table keys.
        int csPos = mime.indexOf(';');
        if (csPos != -1) {
            mime = mime.substring(0, csPos);
        }
        String ext = (String)URLRenderData.mimeExtensions.get(mime);
        if (ext != null && matchesMimeType(format, ext)) {
            // Everything is like expected...
            return;
        }

        if ("bin".equals(ext)) {
            final Loader loader = new Loader();
            // This reads the whole body. If readTokens returns normally, the code goes on to the
            // wrong-type error, and the read below then finds the stream exhausted and reports "no
            // data".
            loader.data = readResponseBytes(resp);
            loader.readTokens(); // throws the correct exception
        }

        throwIfCancelled();

        // At most the first 1024 bytes of the body go into the exception as info.
        String info = null;
        try {
            byte[] data = new byte[1024];
            int length = resp.stream.read(data);
            resp.stream.close();
            info = length > 0 ? Loader.hexDump(data, 0, length) : "no data";
        } catch (Throwable t) {
            ViewerUtils.printStackTrace(t);
        }

        throw new ViewerException(0, MessageLookup.getMessage("error.renderdata.wrong_mime_type") + " " + mime, format,
                null, null, null, 0, info); //$NON-NLS-1$
    }

    /**
     * trying to append the additional props to the current location and returning result only if URL is short enough to
     * be sent as GET request.
     */
    String buildGetUrl(Properties reqProps) {
        String loc = reportLocation;
        String data = encodeProperties(reqProps);

        if (!loc.endsWith("?"))
            loc += "&";

        loc += data;

        // Example: a location of 30 chars plus 1000 chars of data gives 1030 > 1023, so null is
        // returned. When GET is forced, the limit is ignored.
        if (loc.length() > 1023 /* URL too long for a GET request */
                && !forceUseGet)
            return null;

        return loc;
    }

    /**
     * @param formatString
     * @param extension
     * @return flag
     */
    private boolean matchesMimeType(String formatString, String extension) {
        // "data" is expected as CSV, and a zip is accepted for image formats. The final startsWith
        // also lets "html" match "htm" and "xlsx" match "xls".
        if (formatString.equalsIgnoreCase("data")) { //$NON-NLS-1$
            formatString = "csv"; //$NON-NLS-1$
        } else if ("zip".equals(extension) //$NON-NLS-1$
                && ("jpg".equals(formatString) || "png".equals(formatString) || "gif".equals(formatString) || "bmp"
                        .equals(formatString))) {
            return true;
        }
        return formatString.toLowerCase().startsWith(extension);
    }

    /**
     * Sends a request to the server and returns the response data.
     *
     * @param reqProps the request properties
     * @param formatString the expected format
     * @return the response data
     * @throws ViewerException if the request fails
     */
    private byte[] requestBytes(Properties reqProps, String formatString) throws ViewerException {
        return requestWithFallback(reqProps, formatString, true);
    }

    /**
     * Sends a request as POST and falls back to GET if the POST request fails.
     *
     * @param reqProps the request properties
     * @param formatString the expected format
     * @param retry whether the request is sent at all; if false, nothing is sent and null is returned
     * @return the response data
     * @throws ViewerException if the request fails
     */
    private byte[] requestWithFallback(Properties reqProps, String formatString, boolean retry) throws ViewerException {

        // This only logs a stack trace. The request still runs on the event thread.
        if (EventQueue.isDispatchThread()) {
            ViewerUtils.debug("contacting server on EDT...");
            ViewerUtils.printStackTrace(new ViewerException("debug info"));
        }

        // retry false sends nothing and falls through to return null. Otherwise the loop repeats
        // only on timeouts and 504 responses.
        while (retry) {
            final Response2 r = new Response2();

            //
            // First try to send the request as a POST request
            //
            try {

                boolean fallbackToGET = true;

                try {
                    fetchFromServer(r, reqProps, formatString, false);
                    fallbackToGET = false;
                } catch (ViewerException e) {
                    // An exception that carries a version is rethrown, as is every one when GET is
                    // forced or the operation was cancelled. Otherwise the GET fallback is tried.
                    if (!forceUseGet && (e.version == null || e.version.length() <= 0) && !cancelled) {
                        // the exception is obviously not created because POST was not supported by the server,
                        // so beside cancelling the operation, we will not continue trying again:
                        ViewerUtils.debug("Encountered: " + e.getMessage() + " while trying POST request.");
                    } else {
                        throw e;
                    }
                } catch (IOException e) {
                    // IOException, e.g. an HTTP error code
                    if (r.connection instanceof HttpURLConnection) {
                        HttpURLConnection httpConnection = (HttpURLConnection)r.connection;
                        int respCode = httpConnection.getResponseCode();
                        if (respCode == 401) {
                            // A 401 is not retried by GET. The outer IOException handler logs the
                            // error body and wraps it.
                            throw e;
                        }
                        // log redirects
                        if (respCode >= 300 && respCode <= 399) {
                            ViewerUtils.debug("encountered HTTP " + respCode + " --> "
                                    + httpConnection.getHeaderField("Location"));
                        }
                        // log the content of the error stream
                        InputStream in = httpConnection.getErrorStream();
                        if (in != null) {
                            final String contentType = httpConnection.getContentType();
                            if ("gzip".equals(httpConnection.getContentEncoding())) {
                                in = new GZIPInputStream(in, 8192);
                            }
                            final String content = decodeBody(readStream(in), contentType);
                            ViewerUtils.debug(content);
                        }
                    }
                    if (!forceUseGet && !cancelled) {
                        // the exception is obviously not created because POST was not supported by the server,
                        // so beside cancelling the operation, we will not continue trying again:
                        ViewerUtils.debug("Encountered: " + e.getMessage() + " while trying POST request.");
                    } else {
                        throw e;
                    }
                }

                //
                // ...in case of errors continue with GET request
                //

                if (!fallbackToGET) {
                    // reading data through POST request
                    byte[] data = readResponseBytes(r);

                    // Every caller sets "cmd". Only ping and get_pg_count skip the check; any
                    // other reply must end with a valid Adler32 trailer, or it is fetched again by
                    // GET. The trailer stays in the returned array.
                    String cmd = reqProps.get("cmd").toString();
                    if ((cmd != null && (cmd.equals("get_pg_count") || cmd.equals("ping")))
                            || (isChecksumValid(data) || forceUseGet)) {
                        return data;
                    }
                    ViewerUtils.debug("Encountered Checksum Problem!");
                }

                ViewerUtils.debug(" => Fallback to HTTP GET Request instead of POST");
                fetchFromServer(r, reqProps, formatString, true);
                // reading data through GET request
                return readResponseBytes(r);

            } catch (java.net.SocketTimeoutException timeOut) {
                // The request timed out. Ignore it and retry.
                throwIfCancelled();
                ViewerUtils.debug(timeoutMessage);

            } catch (java.io.IOException e) {
                ViewerUtils.error("Problem when attemping to connect via GET with URL '" + reportLocation + "'");
                throwIfCancelled();
                try {
                    // log the content of the error stream
                    if (r.connection instanceof HttpURLConnection) {
                        final HttpURLConnection httpConnection = (HttpURLConnection)r.connection;
                        // A 504 restarts the whole loop, with POST first again. There is no retry
                        // limit, so only cancellation or another outcome ends it.
                        if (httpConnection.getResponseCode() == 504) {
                            // Gateway timeout: ignore it and retry.
                            ViewerUtils.debug(timeoutMessage);
                            continue;
                        }
                        final InputStream errorStream = httpConnection.getErrorStream();
                        final String contentType = httpConnection.getContentType();
                        final ByteArrayOutputStream data;
                        if (errorStream == null) {
                            data = new ByteArrayOutputStream();
                        } else if ("gzip".equals(httpConnection.getContentEncoding())) {
                            data = readStream(new GZIPInputStream(errorStream, 8192));
                        } else {
                            data = readStream(errorStream);
                        }
                        // The raw header is looked up, so only a content type without parameters
                        // is recognized as binary here.
                        String resourceType = contentType == null ? null : (String)URLRenderData.mimeExtensions.get(contentType);
                        if ("bin".equals(resourceType)) {
                            try {
                                final Loader l = new Loader();
                                l.data = data.toByteArray();
                                l.readTokens();
                            } catch (ViewerException ve) {
                                throw ve;
                            } catch (Throwable t) {
                                // Ignore, not really html or so.
                            }
                        }
                        String content = decodeBody(data, contentType);
                        ViewerUtils.debug(content);
                        if (content.startsWith("<html>")) {
                            throw ViewerException.createViewerExceptionWithMessage(content, e);
                        } else {
                            final ViewerException ve = ViewerException.createViewerException(e);
                            // Bodies of 5 characters or fewer are not attached as detail.
                            if (content.length() > 5) {
                                ve.detail = content;
                            }
                            throw ve;
                        }
                    } else if (r != null && r.stream != null) {
                        r.stream.close();
                    }
                } catch (IOException e1) {
                }
                // This is reached when there is no HTTP connection or when reading the error
                // stream failed.
                throw ViewerException.createViewerException(e);
            } catch (Exception e) {
                try {
                    r.stream.close();
                } catch (Exception ce) {
                    // nothing
                }
                throwIfCancelled();
                throw ViewerException.createViewerException(e);
            }
        }
        return null;
    }

    /**
     * Reads the whole stream.
     *
     * @param input the stream to read
     * @return the read data
     * @throws IOException if reading fails
     */
    private ByteArrayOutputStream readStream(final InputStream input) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] data = new byte[1024];
        for (int len; (len = input.read(data)) != -1;) {
            baos.write(data, 0, len);
        }
        return baos;
    }

    /**
     * Converts the data to a string using the charset of the content type, or UTF-8 if none is given.
     *
     * @param stream the data
     * @param contentType the content type of the data, may be null
     * @return the decoded text
     */
    private String decodeBody(final ByteArrayOutputStream stream, final String contentType) {
        String encoding;
        if (contentType != null) {
            final String cx = "charset=";
            int pos = contentType.indexOf(cx);
            // "charset=" counts only after position 0. Everything after it is taken, and one pair
            // of matching quotes is removed. Example: text/html; charset="UTF-8" gives UTF-8. An
            // unknown name falls back to the platform default.
            if (pos > 0) {
                encoding = contentType.substring(pos + cx.length());
                int len = encoding.length();
                if (len > 2) {
                    char start = encoding.charAt(0);
                    if (start == encoding.charAt(len - 1)) {
                        if (start == '\'' || start == '"') {
                            encoding = encoding.substring(1, len - 1);
                        }
                    }
                }
            } else {
                encoding = "utf8";
            }
        } else {
            encoding = "utf8";
        }
        try {
            return stream.toString(encoding);
        } catch (UnsupportedEncodingException e) {
            return stream.toString();
        }
    }

    /**
     * calculates the Adler32 checksum of the given bytes
     *
     * @param bytes the data to calculate the Adler checksum
     * @return true if the checksum of the bytes matches the last 4 bytes of the byteArray
     */
    private boolean isChecksumValid(byte[] bytes) {
        // The last 4 bytes are a big-endian Adler32 of everything before them. Example: in a
        // 10-byte array, bytes 0..5 are summed and compared to bytes 6..9. Fewer than 4 bytes
        // never match.
        int index = bytes.length - 4;

        if (index < 0)
            return false;

        int checkSum = (bytes[index++] << 24) + ((bytes[index++] & 0xFF) << 16) + ((bytes[index++] & 0xFF) << 8)
                + (bytes[index++] & 0xFF);

        Adler32 adler = new Adler32();
        adler.update(bytes, 0, bytes.length - 4);

        return ((int)adler.getValue()) == checkSum;
    }

    /**
     * Resets the pending export response.
     */
    void reset() {
        exportResponse = null;
    }

    /**
     * Reads the response data with the content length of the response.
     *
     * @param resp the response to read
     * @return the read data
     * @throws IOException if reading fails
     */
    private byte[] readResponseBytes(Response2 resp) throws IOException {
        return readBytes(resp, resp.contentLength, true);
    }

    private byte[] readBytes(Response2 resp, int contentLength, boolean contentLengthIsMandatory) throws IOException {
        throwIfCancelled();

        // With a known length, the read blocks until exactly that many bytes arrive. Mandatory
        // mode throws on early end, reporting the bytes received and the original total. Otherwise
        // a short read is trimmed, and nothing read at all returns null.
        if (contentLength > 0) {
            byte[] data = new byte[contentLength];
            int len;
            int pos = 0;
            while (contentLength > 0) {
                len = resp.stream.read(data, pos, contentLength);
                if (len < 0) {

                    if (contentLengthIsMandatory) {
                        throw new ViewerException(MessageLookup.getMessage("error.renderdata.wrong_packet_size_received") //$NON-NLS-1$
                                + " " + pos + " " + MessageLookup.getMessage("error.renderdata.bytes_expected") + " " + (contentLength + pos)); //$NON-NLS-1$
                    } else if (pos > 0) {
                        // we still have data to return
                        byte[] newData = new byte[pos];
                        System.arraycopy(data, 0, newData, 0, pos);
                        data = newData;
                        break;
                    }
                    return null;

                }
                contentLength -= len;
                pos += len;
            }
            return data;
        }
        // A length of 0 or -1 means reading to end of stream.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] data = new byte[4096];
        for (;;) {
            int len = resp.stream.read(data);
            if (len == -1) {
                break;
            }
            baos.write(data, 0, len);
        }
        return baos.toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getPageData(int pageNumber) throws ViewerException {
        // Pages are numbered from 1. The data is parsed only so that a server error is thrown. The
        // bytes are returned unchanged.
        if (pageNumber < 1) {
            throw new ViewerException("Page out of allowed range: " + pageNumber);
        }

        byte[] data = requestBytes(createPageProperties("get_pg", pageNumber), "bin"); //$NON-NLS-1$
        final Loader loader = new Loader();
        loader.data = data;
        loader.readTokens();
        return data;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] refreshPageData(int pageNumber) throws ViewerException {
        // refreshRequested is consumed by the next createPageProperties. Clearing cancelled keeps
        // an earlier stop from aborting this request.
        refreshRequested = true;
        cancelled = false;
        return requestBytes(createPageProperties("rfsh", pageNumber), "bin"); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public int getPageCount() throws ViewerException {
        byte[] rc = requestBytes(createPageCountProperties(), "bin"); //$NON-NLS-1$
        if (rc.length == 4) {
            // Big-endian int. Example: bytes 0,0,1,2 give 258. Any other length is parsed so that
            // a server error surfaces before the generic one.
            return (rc[0] << 24) + ((rc[1] & 0xFF) << 16) + ((rc[2] & 0xFF) << 8) + (rc[3] & 0xFF);
        }
        final Loader loader = new Loader();
        loader.data = rc;
        loader.readTokens();
        throw new ViewerException(new String("unknown data from the server: " + rc)); //$NON-NLS-1$
    }

    public boolean isPageLimitExceeded() throws ViewerException {

        Properties reqProps = createRequestProperties();
        reqProps.put("cmd", "get_pg_limit");
        byte[] ret = requestBytes(reqProps, "bin");
        final PageLimitLoader response = new PageLimitLoader();
        response.data = ret;
        response.readTokens();

        return response.isPageLimitExceeded();
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getNextExportChunk() throws ViewerException {
        byte[] data;
        if (exportProperties == null) {
            throw new ViewerException(MessageLookup.getMessage("error.renderdata.getChunkCount_needed")); //$NON-NLS-1$
        }
        for (;;) {
            try {
                // A null response means the export ended or was reset, and every further call
                // returns null.
                if (exportResponse == null) {
                    return null;
                }

                if (exportResponse.contentLength < 0) {
                    // this is the case for example if gzip encoding is done
                    // gzip encoding causes content length to be -1
                    data = readBytes(exportResponse, 4096, false);
                    if (data == null) {
                        exportResponse = null;
                    }
                    return data;
                } else if (exportResponse.contentLength < 4096) {
                    data = readResponseBytes(exportResponse);
                    exportResponse = null;
                    return data;
                } else {
                    // The field is lowered before the read, and the read uses the fixed 4096.
                    // Example: length 10000 gives 3 chunks. The first two calls read 4096 each,
                    // leaving 5904 and then 1808. The third call takes the branch above, reads the
                    // last 1808 bytes and ends the export.
                    exportResponse.contentLength -= 4096;
                    data = readBytes(exportResponse, 4096, true);
                    return data;
                }
            } catch (SocketTimeoutException timeOut) {
                // The request timed out. Ignore it and retry.
                throwIfCancelled();
                ViewerUtils.debug(timeoutMessage);
            } catch (Exception e) {
                try {
                    exportResponse.stream.close();
                } catch (Exception ce) {
                    // nothing
                }
                throwIfCancelled();
                throw ViewerException.createViewerException(e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getExportChunkCount(Properties expProps) throws ViewerException {
        int chunkCount;

        // exportProperties is replaced before the null check, so a null argument still discards
        // the previous export settings. Only values are encoded, not keys.
        exportProperties = createRequestProperties();
        exportProperties.put("cmd", "export");
        if (expProps != null) {
            Enumeration en = expProps.propertyNames();
            while (en.hasMoreElements()) {
                String key = (String)en.nextElement();
                String value = expProps.getProperty(key);
                exportProperties.put(key, ViewerUtils.encode(value));
            }
        } else {
            throw new IllegalArgumentException("Null is not supported as argument for getExportChunkCount.");
        }

        //
        // First try to send the request as a POST request
        //
        try {
            exportResponse = new Response2();
            fetchFromServer(exportResponse, exportProperties, exportProperties.getProperty("export_fmt"), false);

            // With gzip the length is -1, so ceil(-1/4096d) gives 0 chunks. Callers must then keep
            // calling getNextExportChunk until it returns null.
            chunkCount = (int)Math.ceil(exportResponse.contentLength / 4096d);
            return chunkCount;
        } catch (ViewerException e) {
            if (!forceUseGet && (e.version == null || e.version.length() <= 0) && !cancelled) {
                // the exception is obviously not created because POST was not supported by the server,
                // so beside cancelling the operation, we will not continue trying again:
                ViewerUtils.debug("Encountered: " + e.getMessage() + " while trying POST request.");
            } else {
                throw e;
            }
        } catch (java.net.SocketTimeoutException timeOut) {
            // The request timed out. Ignore it and retry with GET.
            throwIfCancelled();
            ViewerUtils.debug(timeoutMessage);
        } catch (IOException e) {
            if (!forceUseGet && !cancelled) {
                // the exception is obviously not created because POST was not supported by the server,
                // so beside cancelling the operation, we will not continue trying again:
                try {
                    exportResponse.stream.close();
                } catch (Exception ce) {
                    // nothing
                }
                ViewerUtils.debug("Encountered: " + e.getMessage() + " while trying POST request.");
            } else {
                throwIfCancelled();
                throw ViewerException.createViewerException(e);
            }
        } catch (Exception e) {
            try {
                exportResponse.stream.close();
            } catch (Exception ce) {
                // nothing
            }
            throwIfCancelled();
            throw ViewerException.createViewerException(e);
        }

        //
        // ...in case of errors continue with GET request
        //
        try {
            ViewerUtils.debug(" => Fallback to HTTP GET Request instead of POST");

            exportResponse = new Response2();
            fetchFromServer(exportResponse, exportProperties, exportProperties.getProperty("export_fmt"), true);

            chunkCount = (int)Math.ceil(exportResponse.contentLength / 4096d);
            return chunkCount;
        } catch (Exception e) {
            try {
                exportResponse.stream.close();
            } catch (Exception ce) {
                // nothing
            }
            throwIfCancelled();
            throw ViewerException.createViewerException(e);
        }
    }

    /**
     * Throws an exception and clears the flag if the current process was cancelled.
     *
     * @throws ViewerException if the current process was cancelled
     */
    private void throwIfCancelled() throws ViewerException {
        if (cancelled) {
            // The flag is cleared as it is thrown, so one stop aborts only one operation.
            cancelled = false;
            throw new ViewerException(MessageLookup.getMessage("error.renderdata.page_rendering_canceled")); //$NON-NLS-1$
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getGroupTree() throws ViewerException {
        byte[] data = requestBytes(createGroupTreeProperties(), "bin"); //$NON-NLS-1$
        return data;
    }

    /**
     * {@inheritDoc}
     */
    public void setReportTitle(String newTitle) {
        title = newTitle;
    }

    /**
     * {@inheritDoc}
     */
    public String getReportTitle() {
        return title;
    }

    /**
     * @return the base request properties
     */
    private Properties createBaseProperties() {
        Properties props = new Properties();
        props.put("viewer", "java2");
        // Every request carries the viewer id, the creation time in seconds and the time zone.
        // Copies get their own time because getCopy runs the constructor.
        props.put("vgen", String.valueOf(requestTime));
        props.put("timezone", String.valueOf(timeZoneId));
        return props;
    }

    /**
     * @return props
     */
    private Properties createRequestProperties() {
        Properties props = createBaseProperties();

        if (reportProperties != null) {
            Enumeration keys = reportProperties.propertyNames();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = reportProperties.getProperty(key);
                // Report keys and values are encoded here, and encodeProperties and writeFormBody
                // add no further encoding.
                props.put(ViewerUtils.encode(key), ViewerUtils.encode(value));
            }
        }
        return props;
    }

    /**
     * @param cmd the command
     * @param requestPage
     * @return properties
     */
    private Properties createPageProperties(final String cmd, int requestPage) {
        Properties props = createRequestProperties();
        // promptOnRefresh is sent as "1" or "0" only on the request right after a refresh.
        if (refreshRequested && isPromptOnRefresh()) {
            props.put("promptOnRefresh", "1");
        } else if (refreshRequested && !isPromptOnRefresh()) {
            props.put("promptOnRefresh", "0");
        }
        refreshRequested = false;
        props.put("cmd", cmd);
        props.put("page", String.valueOf(requestPage));
        return props;
    }

    /**
     * @return props
     */
    private Properties createGroupTreeProperties() {
        Properties props = createRequestProperties();
        props.put("cmd", "get_grouptree");
        return props;
    }

    /**
     * @return props
     */
    private Properties createPageCountProperties() {
        Properties props = createRequestProperties();
        props.put("cmd", "get_pg_count");
        return props;
    }

    /**
     * {@inheritDoc}
     */
    public final void setReportProperty(String key, String value) {
        if (value == null) {
            // Keys are stored lower-cased. getReportProperty does not lower-case, so lookups must
            // use the lower-case form.
            reportProperties.remove(key.toLowerCase());
        } else {
            reportProperties.put(key.toLowerCase(), value);
        }
        reset();
    }

    /**
     * {@inheritDoc}
     */
    public final Properties getProperties() {
        // The live table is returned, so the pending export is dropped in case the caller changes
        // it.
        reset();
        return reportProperties;
    }

    /**
     * {@inheritDoc}
     */
    public final String getReportProperty(String key) {
        return reportProperties.getProperty(key);
    }

    /**
     * {@inheritDoc}
     */
    public void setPromptOnRefresh(boolean allowPrompting) {
        // Any pending export response is dropped before the flag changes.
        reset();
        promptOnRefresh = allowPrompting;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPromptOnRefresh() {
        return promptOnRefresh;
    }

    /**
     * {@inheritDoc}
     */
    public RenderData getCopy() {
        // The location already ends in '?', so the copy parses an empty query. Cancel state,
        // export response and open connections are not shared.
        URLRenderData rd = new URLRenderData(getReportLocation());
        rd.promptOnRefresh = this.promptOnRefresh;
        rd.refreshRequested = this.refreshRequested;
        rd.forceUseGet = this.forceUseGet;
        rd.reportProperties.putAll(this.reportProperties);
        rd.cookie = this.cookie;
        rd.sslSocketFactory = this.sslSocketFactory;
        rd.hostnameVerifier = this.hostnameVerifier;

        return rd;
    }

    /**
     * Cancels the current process and closes the open connections.
     */
    public void stop() {
        cancelled = true;

        // With retry false nothing is sent and null comes back, but building the properties still
        // clears refreshRequested.
        requestWithFallback(createPageProperties("stop", 1), "bin", false);

        // close connections
        WeakHashMap tempHash = activeConnections;
        activeConnections = new WeakHashMap();

        for (URLConnection connection : (Set<URLConnection>)tempHash.keySet()) {
            if (connection == null) {
                continue;
            }

            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection)connection;
                httpConn.disconnect();
            }
        }
    }

    public byte[] search(String query, int pageNo, int flags) {
        Properties reqProps = createRequestProperties();
        reqProps.put("cmd", "search");
        reqProps.put("phrase", ViewerUtils.encode(query));
        reqProps.put("page", Integer.toString(pageNo));
        reqProps.put("flags", Integer.toString(flags));
        byte[] data = requestBytes(reqProps, "bin"); //$NON-NLS-1$

        return data;
    }

    public byte[] getFontData(int pageNo) {
        Properties reqProps = createRequestProperties();
        reqProps.put("export_fmt", "font");
        reqProps.put("cmd", "get_pg");
        reqProps.put("page", Integer.toString(pageNo));

        return requestBytes(reqProps, "bin");
    }

    public void resetServerCacheTimeout() {
        // send ping to server

        Properties props = createRequestProperties();
        props.put("cmd", "ping");

        byte[] allData = requestBytes(props, "bin");

        final CachedReportLoader response = new CachedReportLoader();
        response.data = allData;
        response.readTokens();
    }

    public void setForceUseGET(boolean forceGET) {
        forceUseGet = forceGET;
    }

    public boolean isForceUseGET() {
        return forceUseGet;
    }

    public void setCookie(String cookieStr) {
        this.cookie = cookieStr;
    }

    public String getCookie() {
        return this.cookie;
    }

    /**
     * Set the cancelled flag to false
     */
    void clearCancelled() {
        cancelled = false;
    }

    /**
     * Sets the socket factory for SSL connections.
     *
     * @see HttpsURLConnection#setSSLSocketFactory(SSLSocketFactory) . This socket factory will be
     *      used for all HTTPS requests through this RenderData.
     * @param socketFactory The socket factory to use.
     */
    public void setSslSocketFactory(SSLSocketFactory socketFactory) {
        this.sslSocketFactory = socketFactory;
    }

    /**
     * Sets the hostname verifier for SSL connections.
     *
     * @see HttpsURLConnection#setHostnameVerifier(HostnameVerifier verifier) This verifier
     *      will be used for all HTTPS requests through this RenderData.
     * @param hostnameVerifier The hostname verifier to use.
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * This class represents an open request connection.
     */
    private static class Response2 {

        /**
         * The stream of the response.
         */
        private InputStream stream;

        /**
         * The content length of the http response. MAy be -1 if unknown and must still be read.
         */
        private int contentLength;

        /**
         * The connection of the request.
         */
        private URLConnection connection;
    }
}
