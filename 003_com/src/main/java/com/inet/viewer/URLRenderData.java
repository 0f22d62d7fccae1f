package com.inet.viewer;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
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

import com.inet.viewer.i18n.Messages;

/**
 * This class provides the RenderData for the Viewer based on a URL pointing to the remote viewer servlet
 * which renders the report. The query parameters of the URL are stored as report properties
 * (see setReportProperty()) and are sent to the server with every request.
 */
public class URLRenderData implements RenderData {

    private static final String TIMEOUT_MESSAGE = Messages.getMsg("error.renderdata.ignoring_timeout");

    private final Properties reportProperties = new Properties();
    private Properties exportProperties;

    private boolean promptOnRefresh;
    private String title;
    private String reportLocation;
    /**
     * Seconds since the epoch, sent as "vgen" with every request. Each instance, including a copy,
     * takes its own value.
     */
    private long creationTime = System.currentTimeMillis() / 1000;
    private String timeZoneId = TimeZone.getDefault().getID();
    private boolean refreshPending;
    private boolean cancelled;
    private URLRenderData.ResponseState exportState;
    private boolean forceGet;
    private String cookie;
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;

    private WeakHashMap connections = new WeakHashMap();

    private static final Hashtable mimeExtensions = new Hashtable();
    /**
     * Create an instance of URLRenderData for a given report URL.
     * @param location The location of the page rendering servlet. This URL
     *                 may contain some additional options which are stored as report properties.
     */
    public URLRenderData(String location) {
        setReportLocation(location);
    }

    /**
     * Create an instance of URLRenderData for a given report URL.
     * @param location The location of the page rendering servlet. This URL
     *                 may contain some additional options which are stored as report properties.
     */
    public URLRenderData(URL location) {
        setReportLocation(location.toString());
    }

    /**
     * Sets the viewer-URL. Its query parameters are stored as report properties.
     * @param url - Viewer-URL including url parameters
     */
    public void setReportLocation(String url) {
        // A null location keeps the current location and properties.
        if (url == null) {
            return;
        }

        String requestUrl;
        int pos = url.indexOf('?');

        // Parsed query parameters are added to the existing properties and do not replace them.
        if (pos >= 0) {
            String queryString = url.substring(pos + 1);
            requestUrl = url.substring(0, pos + 1);
            parseQuery(queryString);
        } else {
            requestUrl = url + "?";
        }

        // Always ends with '?', which buildGetUrl relies on.
        reportLocation = requestUrl;

        // Discard any pending export state
        reset();
    }

    /**
     * Parses a queryString part of an URL like &quot;a=b&c=d&amp;...&quot; and store the key-value parts into the
     * properties attribute.
     *
     * @param queryString The string to be parsed
     */
    private void parseQuery(String queryString) {
        // Delimiters come back as tokens, so "a=b&c" gives a, =, b, &, c. Each name or value keeps
        // only its last token, so "a=b=c" stores a -> c. A name without '=' gets an empty value.
        StringTokenizer stToken = new StringTokenizer(queryString, "&=", true);

        // Initialize variables
        String key = "";
        String value = "";

        boolean isKey = true;
        boolean continueProcessing;

        while (true) {
            // Have we reached the end of the tokenizer?
            if (!stToken.hasMoreTokens()) {
                continueProcessing = false;
            } else {
                continueProcessing = true;
            }

            if (continueProcessing) {
                String token = stToken.nextToken();

                if (token.equals("&")) {
                    storeParameter(key, value);

                    key = "";
                    value = "";
                    isKey = true;
                } else {
                    if (token.equals("=")) {
                        isKey = false;
                    } else {
                        if (isKey) {
                            key = token;
                        } else {
                            value = token;
                        }
                    }
                }
            } else {
                break;
            }
        }

        // Don't forget the last part of the URL query
        storeParameter(key, value);
    }

    /**
     * Store the server parameter for rendering the report
     * 
     * @param key The parameter name (&quot;atr=b&quot;)
     * @param value The parameter value (&quot;atr=b&quot;)
     */
    private void storeParameter(String key, String value) {
        try {
            // Store the 'promptonrefresh' value as a boolean value
            if ("promptonrefresh".equalsIgnoreCase(key)) {
                if ("true".equalsIgnoreCase(value)) {
                    setPromptOnRefresh(true);
                } else if ("false".equalsIgnoreCase(value)) {
                    setPromptOnRefresh(false);
                }
                // Don't store the value as a String any more
                return;
            }

            String decodedKey;
            String decodedValue;
            try {
                // Keys are lowercased after decoding to match setReportProperty. Values keep their
                // case.
                decodedKey = decodeEntities(URLDecoder.decode(key, "UTF-8").toLowerCase());
            } catch (IllegalArgumentException e) {
                ViewerUtils.debug("Error: " + key + " could not be decoded. Reason: ");
                e.printStackTrace(ViewerUtils.getLogStream());
                // An undecodable part is stored raw instead of being dropped.
                decodedKey = key;
            }
            try {
                decodedValue = decodeEntities(URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException e) {
                ViewerUtils.debug("Error: " + value + " could not be decoded. Reason: ");
                e.printStackTrace(ViewerUtils.getLogStream());
                decodedValue = value;
            }
            reportProperties.put(decodedKey, decodedValue);
        } catch (UnsupportedEncodingException ude) {
            ViewerUtils.error(ude.toString());
            // Fallback: store the undecoded values
            reportProperties.put(key, value);
        }
    }

    /**
     * Decode entities like &#42; -> * and return string
     * 
     * @param value The string to be decoded
     * @return The decoded string
     */
    private String decodeEntities(String value) {
        StringBuffer buffer = new StringBuffer(value);
        int start = 0;
        int end;
        int contentInt;

        // Replaces decimal entities such as "&#42;" with the character 42 ('*'). Non-numeric
        // content stays as it is. A "&#" with no later ';' ends the scan, leaving the rest
        // untouched.
        while ((start = buffer.indexOf("&#", start)) >= 0) {
            end = buffer.indexOf(";", start);

            if (end < 0) {
                break;
            }
            try {
                contentInt = Integer.parseInt(buffer.substring(start + 2, end));

                buffer.delete(start, end + 1);
                buffer.insert(start, (char)contentInt);
            } catch (NumberFormatException nfe) {
            }
            // Steps past the inserted character or the unparsed "&", so the scan always moves
            // forward.
            start++;
        }

        return buffer.toString();
    }

    public String getReportLocation() {
        return reportLocation;
    }

    /**
     * <p>
     * Creates a query string out of the properties. Example:
     * </p>
     * <p>
     * User has set the property &quot;key1&quot; to the value &quot;value1&quot; and &quot;key2&quot; to the value &quot;value2&quot;. Then the query string would look like
     * <pre>key1=value1&key2=value2...</pre>
     * </p>
     *
     * @param properties A Properties object that holds the parameter for the query
     * @return the whole query string.
     */
    private String buildQueryString(Properties properties) {
        // Values are appended as they are. createRequestProperties has already encoded report
        // properties, and the base values need no encoding. Empty properties give an empty string.
        StringBuffer queryString = new StringBuffer();
        Enumeration keys = properties.propertyNames();

        // Process every single element of the property object
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = properties.getProperty(key, "");

            // Append the query string
            queryString.append(key);
            queryString.append("=");
            queryString.append(value);

            if (keys.hasMoreElements()) {
                queryString.append("&");
            }
        }

        return queryString.toString();
    }

    /**
     * <p>
     * Creates a query string out of the properties like buildQueryString, but sends it as POST body through the
     * OutputStream of the connection instead of attaching it to the URL.
     * </p>
     *
     * @param properties A Properties object that holds the parameter for the query
     * @param connection the connection to write the parameters to
     */
    private void writePostBody(Properties properties, URLConnection connection) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // setDoOutput must come before getOutputStream. Closing the writer flushes the body, and
        // every pair ends with '&'.
        PrintWriter out = new PrintWriter(connection.getOutputStream());
        Enumeration keys = properties.propertyNames();

        // Process every single element of the property object
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = properties.getProperty(key, "");

            // Append the query string and write it into the out stream
            out.print(key + "=" + value + "&");
        }
        out.close();
    }

    /**
     * <p>
     * Connects to the server, sends the request and checks the MIME type of the response.
     * </p>
     *
     * @param stream Receives the connection, the response stream and its length
     * @param properties A Properties object that holds the parameter for the query
     * @param format The expected format of the response
     * @param forceGet true to send the parameters with a GET request
     * @throws IOException if the connection fails
     * @throws ViewerException if the request was canceled or the response has a wrong MIME type
     */
    private void fetchFromServer(URLRenderData.ResponseState stream, Properties properties, String format, boolean forceGet) throws IOException, com.inet.viewer.ViewerException {
        // reportLocation is changed only to build the GET URL and is restored right afterwards, so
        // query parameters never pile up in it.
        String originalReportLocation = reportLocation;
        boolean includeInHeader = false;

        if (forceGet || this.forceGet) {
            // Append the parameters to the URL for a GET request

            String getUrl = buildGetUrl(properties);

            if (getUrl != null) {
                reportLocation = getUrl;
            } else {
                // URL too long for GET: send the parameters as POST body instead
                includeInHeader = true;
            }
        }

        URL page = new URL(reportLocation);

        reportLocation = originalReportLocation;

        URLConnection connection = page.openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;

            if (sslSocketFactory != null) {
                httpsConnection.setSSLSocketFactory(sslSocketFactory);
            }

            if (hostnameVerifier != null) {
                httpsConnection.setHostnameVerifier(hostnameVerifier);
            }
        }
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setRequestProperty("Accept-Encoding", "gzip, identity");

        // Registered so stop() can disconnect it. Weak keys let finished connections be collected.
        connections.put(connection, null);

        // GET requests send no body unless the URL grew too long.
        if (!(forceGet || this.forceGet) || includeInHeader) {
            // Transfer all properties as normal POST parameters
            writePostBody(properties, connection);
        }

        connection.connect();

        stream.connection = connection;
        // The connection is stored before getInputStream, which throws for HTTP error statuses.
        // That way the caller can still read the response code and error stream.
        stream.input = connection.getInputStream();

        checkCancelled();

        String setCookie = connection.getHeaderField("Set-Cookie");

        if (setCookie != null) {
            setCookie(setCookie);
        }

        // -1 when the server sends no length. readBytes then reads until the stream ends.
        stream.remaining = connection.getContentLength();

        String contentType = connection.getContentType();

        if (contentType == null) {
            // Fail immediately with proper error message:

            String returnedPageLength = String.valueOf(connection.getContentLength());

            throw new ViewerException(Messages.getMsg("error.renderdata.contentType_returns_null") + " " + returnedPageLength);
        }

        if ("gzip".equals(connection.getContentEncoding())) {
            stream.input = new java.util.zip.GZIPInputStream(stream.input, 8192);
            // The content length counts compressed bytes, so it cannot size the decompressed data.
            stream.remaining = -1;
        }

        // Analyze the MIME type

        int semicolon = contentType.indexOf(';');

        if (semicolon != -1) {
            contentType = contentType.substring(0, semicolon);
        }

        // A content type missing from the table leaves mimeType null and always ends in the
        // wrong-MIME exception.
        String mimeType = (String)mimeExtensions.get(contentType);

        if (mimeType != null) {
            if (isMimeType(format, mimeType)) {
                return;
            }
        }

        // A binary reply for a different format may hold a server error packet, which
        // Loader.readTokens gets to report first.
        if ("bin".equals(mimeType)) {
            Loader l = new Loader();
            l.data = readResponse(stream);
            l.readTokens();
        }

        checkCancelled();

        // The result is wrong:

        String data = null;

        // Up to the first 1024 bytes of the unexpected reply go into the exception as detail.
        try {
            byte[] buffer = new byte[1024];

            int count = stream.input.read(buffer);

            stream.input.close();

            data = count > 0 ? Loader.toText(buffer, 0, count) : "no data";
        } catch (Throwable t) {
            ViewerUtils.printStackTrace(t);
        }

        throw new com.inet.viewer.ViewerException(0, Messages.getMsg("error.renderdata.wrong_mime_type") + " " + contentType, format, null, null, null, 0, data);
    }

    String buildGetUrl(Properties properties) {
        String originalReportLocation = reportLocation;

        String queryString = buildQueryString(properties);

        // setReportLocation always leaves a trailing '?', so '&' is only added for a location set
        // some other way.
        if (!originalReportLocation.endsWith("?")) {
            originalReportLocation += "&";
        }

        String getUrl = originalReportLocation + queryString;

        // Ensure to stay within the allowed limit of 1024 character for a GET
        // URL

        if (getUrl.length() > 1023 && !forceGet) {
            return null;
        }
        return getUrl;
    }

    /**
     * Check if this mime type is for this format
     */
    private boolean isMimeType(String format, String mimeType) {
        // CSV or DATA Export?
        if (format.equalsIgnoreCase("data")) {
            format = "csv";
        }

        // Prefix match, so the format "html" matches "htm". "data" is treated as csv.
        return format.toLowerCase().startsWith(mimeType);
    }

    /**
     * Make a request to the server and returns a byte data array with the response.
     *
     * @param args the arguments you wish to pass to the servlet
     * @param format the expected format of the response
     * @return the data it received from the servlet
     */
    private byte[] requestBytes(Properties args, String format) throws ViewerException {
        return requestBytes(args,format,true);
    }
    private byte[] requestBytes(Properties args, String format,boolean retry) throws ViewerException {
        // Network calls block, so a call on the event thread is logged with a stack trace but
        // still carried out.
        if (EventQueue.isDispatchThread()) {
            ViewerUtils.debug("contacting server on EDT...");
            ViewerUtils.printStackTrace(new ViewerException("debug info"));
        }

        // Only a SocketTimeoutException repeats the whole request. Every other path returns or
        // throws.
        do {
            URLRenderData.ResponseState in = new ResponseState();

            try {
                boolean first = true;

                try {
                    // First connection attempt with POST
                    fetchFromServer(in, args, format, false);

                    first = false;
                } catch (com.inet.viewer.ViewerException ve) {
                    // A failed POST falls back to GET unless GET is already forced, the server
                    // sent error detail, or the request was cancelled.
                    if (forceGet
                            || (ve.errorDetail != null && ve.errorDetail.length() > 0)
                            || cancelled) {
                        throw ve;
                    }
                    ViewerUtils.debug("Encountered: " + ve.getMessage() + " while trying POST request.");
                } catch (IOException ioe) {
                    // HTTP 401 is rethrown directly, without the GET fallback.
                    if (in.connection instanceof HttpURLConnection && ((HttpURLConnection)in.connection).getResponseCode() == 401) {
                        // Propagate HTTP status 401 to the caller
                        throw ioe;
                    }

                    if (forceGet
                            || cancelled) {
                        throw ioe;
                    }

                    ViewerUtils.debug("Encountered: " + ioe.getMessage() + " while trying POST request.");
                }

                // first is false only when the POST reached the server. Its body is then checked,
                // and a bad checksum falls through to a GET retry.
                if (!first) {
                    // verify checksum of response
                    byte[] response = readResponse(in);

                    // page count and ping responses are not real pages and would fail the check
                    String sServerCmd = args.get("cmd").toString();
                    // When GET is forced, the response is returned even if its checksum does not
                    // match. The GET retry below is never checksum-checked.
                    if ((sServerCmd != null && (sServerCmd.equals("get_pg_count") || sServerCmd.equals("ping"))) || verifyChecksum(response) || forceGet) {
                        return response;
                    }

                    ViewerUtils.debug("Encountered Checksum Problem!");
                }

                ViewerUtils.debug(" => Fallback to HTTP GET Request instead of POST");

                fetchFromServer(in, args, format, true);
                return readResponse(in);
            } catch (SocketTimeoutException ste) {
                checkCancelled();
                ViewerUtils.debug(TIMEOUT_MESSAGE);
            } catch (IOException ioe) {
                ViewerUtils.error("Problem when attemping to connect via GET with URL '" + reportLocation + "'");

                checkCancelled();
                try {
                    if (in.connection instanceof HttpURLConnection) {
                        HttpURLConnection urlConnection = (HttpURLConnection)in.connection;
                        InputStream errorStream = urlConnection.getErrorStream();
                        String htmlResult = readHtmlError(errorStream);
                        if(htmlResult !=null) {
                            //create Exception with html message and cause
                            throw ViewerException.createViewerExceptionWithMessage(htmlResult, ioe);
                        }
                        // Read back the message sent by the Viewer Servlet:
                        String responseMessage = urlConnection.getResponseMessage();

                        if (responseMessage != null && responseMessage.trim().length() > 5) {
                            responseMessage += " (" + urlConnection.getResponseCode() + ")";

                            if (errorStream != null) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                int l = errorStream.read(buffer);
                                if (l > 0) {
                                    out.write(buffer, 0, l);
                                    responseMessage += ("\n\n\n\n\n" + Loader.toText(out.toByteArray(), 0, out.size()));
                                }
                            }
                            throw ViewerException.createViewerExceptionWithMessage(responseMessage, ioe);
                        }
                    }

                    if (in.input != null) {
                        in.input.close();
                    }
                } catch (IOException ioei) {
                    // Silently ignore exceptions on shutdown
                }

                throw ViewerException.createViewerException(ioe);
            } catch (Exception e) {
                try {
                    in.input.close();
                } catch (Exception ex) {
                    // just ignore
                }
                checkCancelled();

                throw ViewerException.createViewerException(e);
            }
        } while (retry);

        return null;
    }

    /**
     * Detects an HTML body only by its first six bytes being exactly "<html>", in lowercase. A
     * read shorter than six bytes never matches. The page is decoded with the platform charset.
     */
    private String readHtmlError(InputStream errorStream) throws IOException {
        BufferedInputStream bin = new BufferedInputStream(errorStream);
        bin.mark(6);
        byte[] readBuffer = new byte[6];
        int read = bin.read(readBuffer, 0, readBuffer.length);

        if(read >=0) {
            //test if starts with <html>, but don't reset the stream
            if(new String(readBuffer).equals("<html>")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(readBuffer);
                byte[] buffer = new byte[1024];
                while((read = bin.read(buffer)) != -1) {
                    bos.write(buffer, 0, read);
                }
                return bos.toString();
            }

        }
        //no html inside, return
        bin.reset();
        return null;
    }


    /**
     * The last four bytes of a response are a big-endian Adler32 of all bytes before them. For a
     * 10-byte response, bytes 0 to 5 are summed and bytes 6 to 9 hold the expected value. A
     * response shorter than four bytes never passes.
     */
    private boolean verifyChecksum(byte[] response) {
        int pos = response.length - 4;

        if (pos < 0) {
            return false;
        }

        // Take the last four bytes as Adler32 checksum
        int checksum = ((response[pos++] << 24) + ((response[pos++] & 0xFF) << 16) + ((response[pos++] & 0xFF) << 8) + (response[pos++] & 0xFF));

        Adler32 cs = new Adler32();

        // Exclude the trailing checksum bytes
        cs.update(response, 0, response.length - 4);

        return ((int)cs.getValue() == checksum);
    }

    void reset() {
        exportState = null;
    }

    private byte[] readResponse(URLRenderData.ResponseState in) throws IOException {
        return readBytes(in, in.remaining, true);
    }

    /**
     * A positive length reads exactly that many bytes. A short stream then throws when uptoLength
     * is set; otherwise it returns the bytes read, or null if none. For example, stopping at
     * offset 100 with 60 still missing reports 160 expected. Zero or a negative length reads to
     * the end of the stream.
     */
    private byte[] readBytes(URLRenderData.ResponseState in, int length, boolean uptoLength) throws IOException {
        checkCancelled();

        if (length > 0) {
            byte[] data = new byte[length];
            int offset = 0;

            while (length > 0) {
                int amount = in.input.read(data, offset, length);

                if (amount < 0) {
                    if (uptoLength) {
                        // The stream ended before the expected length was read
                        throw new ViewerException(Messages.getMsg("error.renderdata.wrong_packet_size_received") + " " + offset + " " + Messages.getMsg("error.renderdata.bytes_expected") + " "
                            + (length + offset));
                    }

                    byte[] out;

                    if (offset > 0) {
                        out = new byte[offset];
                        System.arraycopy(data, 0, out, 0, offset);
                    } else {
                        out = null;
                    }

                    return out;
                }

                offset += amount;
                length -= amount;
            }

            return data;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int length2;

        while (true) {
            length2 = in.input.read(data);

            if (length2 == -1) {
                break;
            }
            bout.write(data, 0, length2);
        }

        return bout.toByteArray();

    }

    /**
     * Sends a request to the server for one page of the report and returns its data.
     *
     * @param pageNo the requested page
     * @return the page data
     */
    public byte[] getPageData(int pageNo) throws ViewerException {
        // Page numbers start at 1.
        if (pageNo < 1) {
            throw new ViewerException("Page out of allowed range: " + pageNo);
        }

        byte[] data = requestBytes(buildCommandProperties("get_pg", pageNo), "bin");
        Loader loader = new Loader();
        loader.data = data;
        // The data is run through Loader before it is returned to the caller.
        loader.readTokens();

        return data;
    }

    /**
     * Sends a refresh request to the server for one page of the report and returns its data.
     *
     * @param pageNo the requested page
     * @return the page data
     */
    public byte[] refreshPageData(int pageNo) throws ViewerException {
        refreshPending = true;
        cancelled = false;
        byte[] result = requestBytes(buildCommandProperties("rfsh", pageNo), "bin");

        return result;
    }

    /**
     * Calculate the page count by asking the server.
     */
    public int getPageCount() throws ViewerException {

        byte[] data = requestBytes(pageCountProperties(), "bin");

        // Four bytes are a big-endian page count, so 00 00 01 02 gives 258. Any other reply is
        // passed to Loader before the generic exception.
        if (data.length == 4) {
            return ((data[0] << 24) + ((data[1] & 0xff) << 16) + ((data[2] & 0xff) << 8) + (data[3] & 0xff));
        }

        Loader loader = new Loader();
        loader.data = data;
        loader.readTokens();

        throw new ViewerException(new String("unknown data from the server: " + data));

    }

    /**
     * Determines whether the page limit of the web viewer was exceeded or not, by asking the server.
     *
     * @return true if the report is too large and false otherwise.
     */
    public boolean isPageLimitExceeded() throws ViewerException {
        Properties properties = createRequestProperties();
        properties.put("cmd", "get_pg_limit");
        byte[] data = requestBytes(properties, "bin");

        PageLimitLoader loader = new PageLimitLoader();
        loader.data = data;
        loader.readTokens();
        return loader.isPageLimitExceeded();
    }

    /**
     * Hands out the export in 4096-byte chunks and returns null once the state is cleared. With
     * 10000 bytes the chunks are 4096, 4096 and 1808. When exactly 4096 remain, one full chunk is
     * followed by an empty array and only then by null.
     */
    public byte[] getNextExportChunk() throws com.inet.viewer.ViewerException {
        if (exportProperties == null) {
            throw new com.inet.viewer.ViewerException(Messages.getMsg("error.renderdata.getChunkCount_needed"));
        }

        // Close opened connections when any error occurs

        do {
            try {
                if (exportState != null) {
                    // With an unknown length, partial chunks are returned until the stream ends,
                    // and the null from readBytes marks the end.
                    if (exportState.remaining < 0) {
                        byte[] result = readBytes(exportState, 4096, false);

                        if (result == null) {
                            exportState = null;
                        }

                        return result;
                    } else if (exportState.remaining < 4096) {
                        byte[] result = readResponse(exportState);

                        exportState = null;
                        return result;
                    } else {
                        // The counter is lowered before the read, so it already describes what is
                        // left after this chunk.
                        exportState.remaining -= 4096;
                        return readBytes(exportState, 4096, true);
                    }
                } else {
                    return null;
                }
            } catch (SocketTimeoutException ste) {
                checkCancelled();

                ViewerUtils.debug(TIMEOUT_MESSAGE);
            } catch (Exception e) {
                try {
                    exportState.input.close();
                } catch (Exception ex) {
                    // just ignore
                }
                checkCancelled();

                throw com.inet.viewer.ViewerException.createViewerException(e);
            }
        } while (true);
    }

    public int getExportChunkCount(Properties settings) throws com.inet.viewer.ViewerException {
        exportProperties = createRequestProperties();

        exportProperties.put("cmd", "export");

        if (settings != null) {
            Enumeration keys = settings.propertyNames();

            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();

                // Setting values are encoded here, but keys are passed unchanged.
                exportProperties.put(key, ViewerUtils.encode(settings.getProperty(key)));
            }

            // Close opened connections when any error occurs

            try {
                // The state is created before the fetch so getNextExportChunk reads from the same
                // stream.
                exportState = new ResponseState();
                fetchFromServer(exportState, exportProperties, exportProperties.getProperty("export_fmt"), false);

                // Rounds up to whole 4096-byte chunks, so 10000 bytes give 3. An unknown length
                // (-1, also forced after gzip) gives ceil(-0.00024) = 0.
                return (int)Math.ceil(exportState.remaining / 4096.0);
            } catch (com.inet.viewer.ViewerException ve) {
                if (forceGet
                    || (ve.errorDetail != null && ve.errorDetail.length() > 0)
                    || cancelled) {
                    throw ve;
                }
                ViewerUtils.debug("Encountered: " + ve.getMessage() + " while trying POST request.");
            } catch (SocketTimeoutException ste) {
                checkCancelled();
                ViewerUtils.debug(TIMEOUT_MESSAGE);
            } catch (IOException ioe) {
                if (forceGet
                        || cancelled) {
                    checkCancelled();

                    throw com.inet.viewer.ViewerException.createViewerException(ioe);
                }

                try {
                    exportState.input.close();
                } catch (Exception ex) {
                    // just ignore
                }

                ViewerUtils.debug("Encountered: " + ioe.getMessage() + " while trying POST request.");
            } catch (Exception e) {
                try {
                    exportState.input.close();
                } catch (Exception ex) {
                    // just ignore
                }

                checkCancelled();

                throw com.inet.viewer.ViewerException.createViewerException(e);
            }

            try {
                ViewerUtils.debug(" => Fallback to HTTP GET Request instead of POST");

                exportState = new ResponseState();
                fetchFromServer(exportState, exportProperties, exportProperties.getProperty("export_fmt"), true);

                return (int)Math.ceil(exportState.remaining / 4096.0);
            } catch (Exception e) {
                try {
                    exportState.input.close();
                } catch (Exception ex) {
                    // just ignore
                }

                checkCancelled();

                throw com.inet.viewer.ViewerException.createViewerException(e);
            }
        } else {
            // Null settings are rejected before any request is made.
            throw new IllegalArgumentException("Null is not supported as argument for getExportChunkCount.");
        }
    }

    /**
     * The flag is cleared when it fires, so a cancellation is reported to one operation only.
     */
    private void checkCancelled() throws com.inet.viewer.ViewerException {
        if (cancelled) {
            cancelled = false;
            throw new com.inet.viewer.ViewerException(Messages.getMsg("error.renderdata.page_rendering_canceled"));
        }
    }

    /**
     * Requests the group tree from the server.
     */
    public byte[] getGroupTree() throws ViewerException {
        byte[] groupData = requestBytes(groupTreeProperties(), "bin");

        return groupData;
    }

    /**
     * Set the name of the report.
     */
    public void setReportTitle(String title) {
        this.title = title;
    }

    /**
     * Return the name of the report.
     */
    public String getReportTitle() {
        return title;
    }

    private Properties baseProperties() {
        Properties properties = new Properties();

        properties.put("viewer", "java2");
        properties.put("vgen", String.valueOf(creationTime));
        properties.put("timezone", String.valueOf(timeZoneId));

        return properties;
    }

    private Properties createRequestProperties() {
        // Report properties are added after the base values, so one with the same name overrides
        // viewer, vgen or timezone.
        Properties properties = baseProperties();

        if (reportProperties != null) {
            Enumeration keys = reportProperties.propertyNames();
            String key;

            while (keys.hasMoreElements()) {
                key = (String)keys.nextElement();
                properties.put(ViewerUtils.encode(key), ViewerUtils.encode(reportProperties.getProperty(key)));
            }
        }
        return properties;
    }

    private Properties buildCommandProperties(String command, int pageNumber) {
        Properties props = createRequestProperties();
        // promptOnRefresh is sent only with the first command after refreshPageData and then
        // cleared.
        if (refreshPending && isPromptOnRefresh()) {
            props.put("promptOnRefresh", "1");
        } else if (refreshPending && !isPromptOnRefresh()) {
            props.put("promptOnRefresh", "0");
        }
        refreshPending = false;
        props.put("cmd", command);
        props.put("page", String.valueOf(pageNumber));

        return props;
    }

    private Properties groupTreeProperties() {
        Properties props = createRequestProperties();
        props.put("cmd", "get_grouptree");

        return props;
    }

    private Properties pageCountProperties() {
        Properties props = createRequestProperties();
        props.put("cmd", "get_pg_count");

        return props;
    }

    /**
     * Adds a property to the property map.
     *
     * @param key The key for the property
     * @param value The property value as String
     */
    public final void setReportProperty(String key, String value) {
        // Keys are lowercased here, but getReportProperty looks them up as given, so lookups need
        // lowercase names.
        if (value == null) {
            reportProperties.remove(key.toLowerCase());
        } else {
            reportProperties.put(key.toLowerCase(), value);
        }

        // Any change to the properties drops a pending export.
        reset();
    }

    /**
     * Returns the entire (internal) property map.
     *
     * @return the (internal) used property map
     */
    public final Properties getProperties() {
        // Returns the live map, so the pending export is dropped in case the caller changes it.
        reset();

        return reportProperties;
    }

    /**
     * Returns a property value as String
     *
     * @param key The key for the property
     * @return the property value as String
     */
    public final String getReportProperty(String key) {
        return reportProperties.getProperty(key);
    }

    /**
     * If the next request to the server is a refresh request, tell the server to send a request for
     * prompting values from the user before rendering the report based on the passed value.
     */
    public void setPromptOnRefresh(boolean prompt) {
        reset();
        this.promptOnRefresh = prompt;
    }

    /**
     * If Viewer was started with promptOnRefresh parameter (not the server).
     */
    public boolean isPromptOnRefresh() {
        return promptOnRefresh;
    }

    /**
     * Create a new RenderData for this request.
     *
     * @return a copy of this RenderData with the same location, properties, cookie and SSL settings.
     */
    public RenderData getCopy() {
        // The copy starts from the stored location, which carries no query, so the properties are
        // copied explicitly.
        URLRenderData copy = new URLRenderData(getReportLocation());
        copy.promptOnRefresh = promptOnRefresh;
        copy.refreshPending = refreshPending;
        copy.forceGet = forceGet;

        copy.reportProperties.putAll(reportProperties);
        copy.cookie = cookie;
        copy.sslSocketFactory = sslSocketFactory;
        copy.hostnameVerifier = hostnameVerifier;

        return copy;
    }

    public void stop() {
        try {
            requestBytes(buildCommandProperties("stop", 1), "bin", false);
        } catch (ViewerException e) {
            // a stop request that fails must not keep the connections below from being closed
            ViewerUtils.printStackTrace(e);
        }
        // Set after the stop request so any running request fails at its next cancellation check.
        cancelled = true;

        WeakHashMap root = connections;

        // The map is swapped before iterating, so connections opened meanwhile go into the new
        // map. Only HTTP connections are disconnected.
        connections = new WeakHashMap();

        Set cons = root.keySet();
        Iterator it = cons.iterator();

        while (it.hasNext()) {
            URLConnection conn = (URLConnection)it.next();

            if (conn != null && conn instanceof HttpURLConnection) {
                ((HttpURLConnection)conn).disconnect();
            }
        }
    }

    public byte[] search(String text, int pgNo, int searchFlag) {

        Properties props = createRequestProperties();
        props.put("cmd", "search");
        props.put("phrase", ViewerUtils.encode(text));
        props.put("page", Integer.toString(pgNo));
        props.put("flags", Integer.toString(searchFlag));

        byte[] data = requestBytes(props, "bin");

        return data;
    }

    public byte[] getFontData(int id) {
        Properties calledProperties = createRequestProperties();

        calledProperties.put("export_fmt", "font");
        calledProperties.put("cmd", "get_pg");
        calledProperties.put("page", Integer.toString(id));

        byte[] data = requestBytes(calledProperties, "bin");

        return data;
    }

    /**
     * Sends a ping request to the server to reset the timeout for the page cache on the server
     */
    public void resetServerCacheTimeout() {
        Properties props = createRequestProperties();
        props.put("cmd", "ping");
        byte[] data = requestBytes(props, "bin");

        Loader loader = new CachedReportLoader();
        loader.data = data;
        loader.readTokens();
    }

    /**
     * Disable POST and use GET only.
     *
     * @param force Value that will turn off POST when true.
     */
    public void setForceUseGET(boolean force) {
        forceGet = force;
    }

    /**
     * True when POST is disabled.
     *
     * @return forceGet
     */
    public boolean isForceUseGET() {
        return forceGet;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getCookie() {
        return cookie;
    }

    void resetCancelled() {
        cancelled = false;
    }

    static {
        //
        // Initialize the file extensions
        //
        mimeExtensions.put("application/crystalclear", "bin");
        mimeExtensions.put("application/pdf", "pdf");
        mimeExtensions.put("application/ps", "ps");
        mimeExtensions.put("application/msword", "rtf");
        mimeExtensions.put("application/rtf", "rtf");
        mimeExtensions.put("application/jra", "jra"); // jasper archive
        mimeExtensions.put("application/jar", "jar"); // alternative to application/jra
        mimeExtensions.put("text/rtf", "rtf");
        mimeExtensions.put("application/vnd.ms-excel", "xls");
        mimeExtensions.put("text/x-comma-separated-values", "csv");
        mimeExtensions.put("text/comma-separated-values", "csv"); // Map to csv just like text/x-comma-separated-values
        mimeExtensions.put("text/xml", "xml");
        mimeExtensions.put("text/plain", "txt");
        mimeExtensions.put("text/html", "htm");
        mimeExtensions.put("image/svg+xml", "svg");
        mimeExtensions.put("image/bmp", "bmp");
        mimeExtensions.put("image/gif", "gif");
        mimeExtensions.put("image/png", "png");
        mimeExtensions.put("image/jpeg", "jpg");
    }

    /**
     * remaining is the content length still expected, or -1 when unknown.
     */
    private static class ResponseState {
        private InputStream input;
        private int remaining;
        private URLConnection connection;
    }

    public void setSslSocketFactory(SSLSocketFactory socketFactory) {
        this.sslSocketFactory = socketFactory;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }
}
