/*
 * Serves one HTTP request read straight from a socket. run parses the header lines and any body
 * into a Properties map, then hands the request to the first plugin RequestHandler that accepts
 * it; otherwise it renders a report page through writePage or writes a file's bytes. Instances run
 * on a shared static thread pool through execute, and run closes the streams and socket in its
 * finally block. The properties map is the shared state: header parsing fills it, parseRequestLine
 * adds method, URL and context, and writePage adds the rebuilt report URL before the web utilities
 * get it.
 */
package com.inet.report;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.pool.ThreadPool;
import com.inet.report.util.WebUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

public class ReportSocket implements Runnable {

    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private Socket socket = null;

    /**
     * One pool for all instances; execute queues run on it.
     */
    static ThreadPool threadPool = new ThreadPool("ReportThreadPool");
    private Properties properties = null;
    private PropertiesChecker propertiesChecker = null;

    /**
     * Creates a new ReportSocket for the given socket connection.
     */
    public ReportSocket(Socket socket) {
        this.socket = socket;
        this.properties = new Properties();
        Utils.initClearReports();
        try {
            // Reads block for at most 30 seconds; output is buffered in 3000-byte chunks.
            socket.setSoTimeout(30000);
            this.outputStream = new BufferedOutputStream(socket.getOutputStream(), 3000);
            this.inputStream = socket.getInputStream();
        } catch (Exception e) {
            // An error page can be sent only if the output stream was obtained before the failure.
            if (this.outputStream != null) {
                BaseUtils.printStackTrace(e);
                WebUtils.sendEngineErrorPage(null, null, e, this.outputStream, this.properties);

            }
        }
    }

    /**
     * Creates a new ReportSocket for the given request properties.
     */
    ReportSocket(Properties properties) {
        // No socket or streams are set here; the streams can be supplied through setInputStream
        // and setOutputStream.
        this.properties = properties;
        Utils.initClearReports();
    }

    public void execute() {
        threadPool.start(this);
    }

    public void setInputStream(InputStream theInputStream) {
        this.inputStream = theInputStream;
    }

    public void setOutputStream(OutputStream theOutputStream) {
        this.outputStream = theOutputStream;
    }

    public void setPropertiesChecker(PropertiesChecker theChecker) {
        this.propertiesChecker = theChecker;
    }

    /**
     * Flushing first pushes out buffered response bytes; each close has its own try, so one
     * failure is logged and the remaining resources are still closed.
     */
    final void closeStreams() {
        try {
            if (this.outputStream != null) {
                this.outputStream.flush();
            }
        } catch (IOException e) {
            //$JL-EXC$
            BaseUtils.warning("Error while flushing the OutputStream: " + e);//$NON-NLS-1$
        }

        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (IOException e) {
            //$JL-EXC$
            BaseUtils.warning("Error while closing the OutputStream: " + e);//$NON-NLS-1$
        }

        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (IOException e) {
            //$JL-EXC$
            BaseUtils.warning("Error while closing the InputStream: " + e);//$NON-NLS-1$
        }

        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            //$JL-EXC$
            BaseUtils.warning("Error while closing the Socket: " + e);//$NON-NLS-1$
        }
    }

    /**
     * Any Throwable, not just IOException, counts as zero available bytes.
     */
    static int availableBytes(InputStream is) {
        int res = 0;
        try {
            res = is.available();
        } catch (Throwable ex) {
            res = 0;
        }
        return res;
    }

    /**
     * Parse request properties
     */
    public void run() {
        // Accept-Language is kept here and becomes the locale at the end only if no locale
        // parameter was sent.
        String propertyLanguage = null;
        int postContentLength = 0;
        boolean headerParsed = true;
        try {
            // The header is read in 32000-byte chunks; a line cut at the chunk end is moved to the
            // front and completed by the next read.
            byte[] buffer = new byte[32000];  // reading http request from input stream
            do {
                int buffLen;
                if ((buffLen = this.inputStream.read(buffer)) == -1) {
                    return;
                }
                int off = 0;
                // Each pass scans one line up to LF and counts its CR bytes; it stops at the end
                // of the buffer or once the blank line that ends the header is seen.
                while (off < buffLen && headerParsed) {  // parse one request property
                    int start = off;
                    int crLen = 0;
                    while (off < buffLen && buffer[off] != 0x0A) {
                        if (buffer[off] == 0x0D) {
                            crLen++;
                        }
                        if (++off != buffLen) {
                            continue;
                        }
                        // the row is not complete: move it to the buffer start and read more
                        System.arraycopy(buffer, start, buffer, 0, buffLen - start);
                        int rowLen = buffLen - start;
                        start = 0;
                        off = rowLen;
                        // If the refill returns -1, buffLen would drop below off; it is set to off
                        // so the partial line is handled as it is.
                        if ((buffLen = rowLen + this.inputStream.read(buffer, rowLen, buffer.length - rowLen)) < off) {
                            buffLen = off;
                            break;
                        }
                    }
                    int endOffset = off++;
                    // A line made only of CR bytes, like the CR LF after the last header, has a
                    // length equal to crLen and ends the header.
                    if (start == endOffset - crLen) {
                        headerParsed = false;  // end of HTTP header parsing.
                    } else {
                        // one row of the header, ended by CR/LF (0D 0A)
                        String property = new String(buffer, 0, start, endOffset - start);

                        // The line was decoded with a String constructor that maps each byte to a
                        // char with high byte zero; trailing CRs stay in the text and are removed
                        // from values by trim.
                        String key = null;
                        String value = property;
                        int i;
                        // A colon past the first character splits the line into a lowercase key
                        // and trimmed value; otherwise key stays null and the whole line is
                        // checked against the method names below.
                        if ((i = property.indexOf(':')) > 0) {
                            key = property.substring(0, i).toLowerCase();
                            value = property.substring(i + 1).trim();
                        }

                        if ("host".equals(key)) {
                            // get port server and set serversocket name
                            properties.put("http_server_port", "http://" + value);
                        } else if ("content-length".equals(key)) {
                            // get content length
                            try {
                                // An unparsable Content-Length is ignored and stays 0.
                                postContentLength = Integer.parseInt(value);
                            } catch (Throwable ex) {
                            }
                        } else if ("accept-language".equals(key)) {
                            propertyLanguage = value;
                        } else if ("cookie".equals(key)) {
                            properties.put("cookie", value);  // $NON-NLS-1$
                        } else if (property.startsWith("GET")) { // $NON-NLS-1$
                            properties.put("http_method", "GET");  // $NON-NLS-1$
                            // store request url parameter
                            Utils.saveParams(parseRequestLine(property, properties), properties, true);
                        } else if (property.startsWith("POST")) {  // $NON-NLS-1$
                            properties.put("http_method", "POST"); // $NON-NLS-1$
                            Utils.saveParams(parseRequestLine(property, properties), properties, true);
                        } else if (property.startsWith("HEAD")) {  // $NON-NLS-1$
                            properties.put("http_method", "HEAD"); // $NON-NLS-1$
                            Utils.saveParams(parseRequestLine(property, properties), properties, true);
                        }
                    }
                }
                // After the break path above, off++ steps one past buffLen, so it is clamped to
                // keep buffLen - off from going negative.
                if (buffLen < off) {
                    off = buffLen;
                }
                if (!headerParsed) {
                    // the request body follows the header
                    int available = availableBytes(this.inputStream);
                    // The body is read when fewer bytes are buffered than Content-Length declares,
                    // or when more data is already waiting.
                    if (buffLen - off < postContentLength || available > 0) {
                        // Example: Content-Length 100000 with 500 bytes buffered and none
                        // available gives missing 99500; the buffer is rebuilt with 500 + 32000
                        // bytes and then grows by at most its own size per step, so memory follows
                        // the data actually received.
                        int missing = Math.max(postContentLength - (buffLen - off), available);
                        if (buffer.length < buffLen - off + missing) {
                            byte[] newBuffer = new byte[buffLen - off + Math.min(missing, buffer.length)];
                            System.arraycopy(buffer, off, newBuffer, 0, buffLen - off);
                            buffer = newBuffer;
                        } else {
                            System.arraycopy(buffer, off, buffer, 0, buffLen - off);
                        }
                        int pos = buffLen - off;
                        while (missing > 0) {
                            if (pos == buffer.length) {
                                // grow the buffer only as the body data actually arrives
                                byte[] grownBuffer = new byte[pos + Math.min(missing, pos)];
                                System.arraycopy(buffer, 0, grownBuffer, 0, pos);
                                buffer = grownBuffer;
                            }
                            int tmpLen;
                            // A stream end before missing reaches zero aborts the request, and the
                            // outer catch turns that into an error page.
                            if ((tmpLen = this.inputStream.read(buffer, pos, Math.min(missing, buffer.length - pos))) == -1) {
                                throw new RuntimeException("Unexpected end in http request");
                            }
                            missing -= tmpLen;
                            pos += tmpLen;
                        }
                        buffLen = pos;
                        off = 0;
                    }
                    // The body from off to buffLen is parsed as parameters through saveParams,
                    // like a query string.
                    Utils.saveParams(new String(buffer, 0, off, buffLen - off), properties, true);
                }
            } while (headerParsed);

            // An explicit locale parameter wins over Accept-Language.
            if(properties.getProperty("locale", "").length() == 0 && propertyLanguage != null) // $NON-NLS-1$
            properties.put("locale", propertyLanguage); //$NON-NLS-1$
            // Ping requests are not logged.
            if(!properties.getProperty("cmd", "").equals("ping")) { // pinger properties not interessting // $NON-NLS-1$ //$NON-NLS-2$
                Utils.listProperties(properties, "after properties stored"); // $NON-NLS-1$
            }
            properties.put("clientadress", this.socket.getInetAddress().toString()); // $NON-NLS-1$

            // accepted request?
            for(int i = 0; i < ServerPluginManager.getInstance().get(RequestHandler.class).size(); i++) {
            // Handlers are asked in registration order; the first that accepts gets the socket and
            // output stream, and returning here still closes everything in finally.
            if(ServerPluginManager.getInstance().get(RequestHandler.class).get(i).acceptsRequest(this.properties)) {
                ServerPluginManager.getInstance().get(RequestHandler.class).get(i).handleRequest(this.socket, null, null, this.outputStream, this.properties);
                return;
            }
            }

            // Requests for .rpt or .xml, or with an init parameter, get a rendered page; anything
            // else is answered with the bytes of the file named by the report property.
            String ext = Utils.convertExtensionToInit(properties);
            if(ext.equals("rpt") || ext.equals("xml") || (this.properties.getProperty("init") != null)) { // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            writePage(null, this.properties.getProperty("context", "/"));
            } else {

            this.outputStream.write(FileResponses.loadFile(this.properties.getProperty("report")));

            }
        } catch (java.lang.Throwable tr) {
            // Every failure, Errors included, is logged and answered with an error page on the
            // same output stream.
            BaseUtils.printStackTrace(tr);
            WebUtils.sendEngineErrorPage(null, null, tr, this.outputStream, this.properties);
        } finally {
            closeStreams();
        }
    }

    /**
     * Executes the writeHtmlPage
     * @param document Document (null)
     * @param pageCaption the context path the report URL is built with
     */
    final void writePage(Object document, String pageCaption) throws Exception {
        // The decoded content type and format decide between a direct export and an HTML viewer
        // page.
        boolean isSimpleExport = Utils.decodeContentTypeAndFormat(this.properties);
        // Client counting applies only when a client map exists and document is null: a new remote
        // address is added, and if that pushes the count past the licensed number it is removed
        // again and a MaxClients error page is sent.
        if (LicenseKeyChecker.getInstance().getLicenseClients() != null && document == null) {
            String remoteClient = this.socket.getInetAddress().getHostAddress().toLowerCase();
            if (LicenseKeyChecker.getInstance().getLicenseClients().containsKey(remoteClient) == false) {
                LicenseKeyChecker.getInstance().getLicenseClients().put(remoteClient, remoteClient);
            }

            if (LicenseKeyChecker.getInstance().getLicenseClients().size() > LicenseKeyChecker.getInstance().getClientCount()) {
                LicenseKeyChecker.getInstance().getLicenseClients().remove(remoteClient);
                Object[] msgParameters = new Object[]{LicenseKeyChecker.getInstance().getLicenseText(), LicenseKeyChecker.getInstance().getLicenseClients().keySet().toString()};
                WebUtils.sendEngineErrorPage(null, null, ReportExceptionFactory.createReportException(ErrorCode.MaxClients, msgParameters), this.outputStream, this.properties);
                return;
            }
        }

        String psswd = this.properties.getProperty("password", null);

        // For exports the report name is resolved to a full local resource URL when one is found,
        // before the request is executed.
        if (isSimpleExport) {
            URL reportUrl = Utils.findLocalResource(this.properties.getProperty("report", ""), this.properties.getProperty("http_server_port"));
            if (reportUrl != null) {
                this.properties.put("report", reportUrl.toString());
            }
            WebUtils.execRequestCache(null, null, this.outputStream, this.properties,
                    this.propertiesChecker);
        } else {

            // format html page
            if (this.outputStream == null) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("writeHtmlPage cancled (out is null)");
                }
                return;
            }

            // The password is encrypted before getParams copies it into queryStr and so into the
            // report URL.
            if (psswd != null) {
                this.properties.put("password", BaseUtils.encrypt(psswd));
            }

            this.properties.put("queryStr", Utils.getParams(this.properties));

            // set java server to reload the active report over http connection
            String reportName = this.properties.getProperty("http_server_port") + pageCaption + "?" + this.properties.getProperty("queryStr");
            this.properties.put("report", reportName);
            this.properties.put("content", "text/html; charset=UTF-8");

            try {
                // A checker failure is logged and rethrown as it is when it is an Exception or
                // Error, otherwise wrapped, so run answers with an error page.
                if (this.propertiesChecker != null) {
                    this.propertiesChecker.checkHtmlPageProperties(this.properties);
                }
            } catch (Throwable e) {
                BaseUtils.error("Could not execute checkHTMLPageProperties");
                BaseUtils.printStackTrace(e);
                if (e instanceof Exception) {
                    throw (Exception) e;
                }
                if (e instanceof Error) {
                    throw (Error) e;
                }
                throw new Exception(e);
            }

            Utils.listProperties(this.properties, "writeHtmlPage");
            BaseUtils.info("End of props after checkHtmlPageProperties and before writeHtmlPage");
            WebUtils.writeHtmlPage(null, null, this.outputStream, this.properties);
        }

    }

    /**
     * Takes the text between the first and last space of the request line, e.g. GET /x.rpt?a=1
     * HTTP/1.1 gives /x.rpt?a=1.
     */
    private static String parseRequestLine(String firstRequestLine, Properties props) {
        props.put("http_url", firstRequestLine); // $NON-NLS-1$
        String url;
        {
            url = firstRequestLine.substring(firstRequestLine.indexOf(" ") + 1, firstRequestLine.lastIndexOf(" "));
        }

        // request parameter included
        int parapos;
        // A path before ? is stored as context and cut from the URL unless it ends in .rpt:
        // /viewer/?report=a.rpt gives context /viewer/ and report=a.rpt, while /x.rpt?a=1 stays
        // whole and ends as x.rpt&a=1.
        if ((parapos = url.indexOf('?')) > 0) {
            String context;
            if (!(context = url.substring(0, parapos)).endsWith(".rpt")) {
                props.put("context", context);
                url = url.substring(parapos + 1);//$NON-NLS-1$
            }
        }
        if (url.startsWith("/")) {
            url = url.substring(1);
        }
        if (url.startsWith("?")) {
            url = url.substring(1);
        }
        url.trim();
        // Any ? left is turned into & so that saveParams reads everything as one parameter list.
        return url.replace('?', '&');

    }


}
