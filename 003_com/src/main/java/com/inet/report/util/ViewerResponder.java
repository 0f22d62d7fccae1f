/*
 * Builds HTTP replies for a report viewer: an HTML page that embeds a Java applet, and binary or
 * format-specific bodies taken from the shared report Cache. dispatch handles the stop, ping and
 * search commands itself. It also runs the refresh and font steps, resolves the cache key and
 * hands off to executeCommand. executeCommand picks a Command from the static COMMANDS map, keyed
 * by init, cmd or export_fmt. Each handler waits on the Cache for page data and then calls
 * sendFailedReportIfAny, which turns a stored Throwable into an error page. writeResponseHeader
 * sets headers only when a servlet response exists; without one, only body bytes go to the stream.
 */
package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.EngineUtils;
import com.inet.report.HeaderWriter;
import com.inet.report.JavaFormatContext;
import com.inet.report.PromptRequestWarning;
import com.inet.report.PromptValidator;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ResponseHelper;
import com.inet.report.ajax.AjaxSearcher;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.permissions.PermissionException;
import com.inet.report.svg.SVGUtils;
import com.inet.viewer.ViewerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * this class sends responses using the HTTP protocol
 */
@SuppressWarnings("rawtypes")
public class ViewerResponder {

    /**
     * Markup fragments are turned into bytes once by BaseUtils.getBytes, so each request only
     * copies them into the buffer.
     */
    private static final byte[] HTML_CLOSE_TAG = BaseUtils.getBytes("</HTML>\n");
    private static final byte[] BODY_CLOSE_TAG = BaseUtils.getBytes("</BODY>\n");
    /**
     * Fallback markup inside the applet element, which also closes the applet tag. writeAppletHtml
     * must write it after every param and before BODY_CLOSE_TAG.
     */
    private static final byte[] JAVA_DISABLED_MESSAGE = BaseUtils.getBytes("<param name=\"codebase_lookup\" value=\"false\">\n"
            + "<div>\n"
            + "<h1>Java is not active in your Browser</h1>\n"
            + "<p>\n"
            + "You have to activate Java for your browser to display the content of this page.\n"
            + "You can download Java at <a href=\"http://www.java.com/download/\" title=\"SUN Java download\">http://www.java.com/de/download/</a>.\n"
            + "</p>\n"
            + "</div>\n"
            + "</applet>\n"
    );
    /**
     * Relative archive path. writeAppletHtml uses it alone, or after the viewer path and a '/'
     * when a viewer setting exists.
     */
    private static final byte[] CORE_JAR_PATH = BaseUtils.getBytes("../core/CC-Viewer.jar");

    /**
     * Opens a quoted value attribute; QUOTE_CLOSE_NEWLINE closes it after the value.
     */
    private static final byte[] ARCHIVE_PARAM_START = BaseUtils.getBytes("<param name=\"Archive\" value=\"");
    /**
     * The flag prefixes end in value= with no quote. The value follows unquoted and
     * TAG_CLOSE_NEWLINE ends the tag, e.g. TOOLBAR_PARAM, "true", ">\n" gives value=true>.
     */
    private static final byte[] LOGGING_PARAM = BaseUtils.getBytes("<param name=\"HasLoggingEnabled\" value=");
    private static final byte[] TOOLBAR_PARAM = BaseUtils.getBytes("<param name=\"HasToolBar\" value=");
    private static final byte[] TEXT_SEARCH_PARAM = BaseUtils.getBytes("<param name=\"HasTextSearchControls\" value=");
    private static final byte[] ZOOM_PARAM = BaseUtils.getBytes("<param name=\"HasZoomControl\" value=");
    private static final byte[] PRINT_BUTTON_PARAM = BaseUtils.getBytes("<param name=\"HasPrintButton\" value=");
    private static final byte[] STATUS_BAR_PARAM = BaseUtils.getBytes("<param name=\"HasStatusBar\" value=");
    private static final byte[] REFRESH_BUTTON_PARAM = BaseUtils.getBytes("<param name=\"HasRefreshButton\" value=");
    private static final byte[] EXPORT_BUTTON_PARAM = BaseUtils.getBytes("<param name=\"HasExportButton\" value=");
    private static final byte[] GROUP_TREE_PARAM = BaseUtils.getBytes("<param name=\"HasGroupTree\" value=");
    private static final byte[] PROMPT_ON_REFRESH_PARAM = BaseUtils.getBytes("<param name=\"PromptOnRefresh\" value=");

    /**
     * Prefixes with an opening quote, each paired with QUOTE_CLOSE_NEWLINE once the value is
     * written.
     */
    private static final byte[] REPORT_NAME_PARAM = BaseUtils.getBytes("<param name=\"ReportName\" value=\"");
    private static final byte[] AUTO_REFRESH_PARAM = BaseUtils.getBytes("<param name=\"AutoRefresh\" value=\"");
    private static final byte[] COOKIE_PARAM = BaseUtils.getBytes("<param name=\"cookie\" value=\"");
    /**
     * Complete param tag, written unconditionally for every applet page.
     */
    private static final byte[] JAVA_ARGUMENTS_PARAM = BaseUtils.getBytes("<param name=\"java_arguments\" value=\"-Xmx128m\">\n");
    /**
     * Closes the codebase value opened by CODEBASE_ATTR and finishes the applet start tag with its
     * id and full-page size.
     */
    private static final byte[] VIEWER_ID_END = BaseUtils.getBytes("\" id=\"ReportViewer\" width=\"100%\" height=\"100%\">\n");

    /**
     * Appended after the application context when neither a codebase parameter nor a viewer
     * setting is present.
     */
    private static final byte[] CLIENT_PATH = BaseUtils.getBytes("/client");
    private static final byte[] CODEBASE_ATTR = BaseUtils.getBytes("\" codebase=\"");
    private static final byte[] APPLET_OPEN_TAG = BaseUtils.getBytes("<applet code=\"");
    private static final byte[] PAGE_STYLE = BaseUtils.getBytes("<style>"
            + "div[adblocktab=true], a.visible {display:none !important; visibility:hidden !important;}"
            + "body applet {position:absolute; top:0px;left:0px;}body {overflow:hidden;}"
            + " h1, p {margin: 20px 20px 0px 20px; font: 10pt/1.5 Verdana,Arial}"
            + " h1 {font-size: 14pt; border-bottom:1px solid #B7B7B7;}"
            + " a {text-decoration:none;color:#0041B7} a:hover {text-decoration:underline}"
            + " p{width: 30%; min-width: 300px;}"
            + "</style>");
    /**
     * Leaves the bgcolor attribute open; the color and QUOTE_CLOSE_NEWLINE complete it.
     */
    private static final byte[] BODY_OPEN_TAG = BaseUtils.getBytes("<BODY style=\"margin:0px; padding: 0px;\" bgcolor=\"");

    public static final byte[] TITLE_CLOSE_TAG = BaseUtils.getBytes("</TITLE>\n");
    public static final byte[] HEAD_CLOSE_TAG = BaseUtils.getBytes("</HEAD>\n");
    private static final byte[] HTML_HEAD_OPEN = BaseUtils.getBytes("<HTML>\n<HEAD><TITLE>");
    private static final byte[] QUOTE_CLOSE_NEWLINE = BaseUtils.getBytes("\">\n");
    private static final byte[] TAG_CLOSE_NEWLINE = BaseUtils.getBytes(">\n");
    /**
     * Maps a command name to its handler. The static block fills it once and executeCommand only
     * reads it. Lookup is exact and case-sensitive, and a null name finds nothing, so
     * executeCommand throws IllegalArgumentException.
     */
    private static final HashMap<String, Command> COMMANDS = new HashMap<String, Command>();
    static {
        // get_pg and rfsh share one handler. An rfsh request first passes through the refresh step
        // in dispatch and then returns a page like get_pg.
        PageCommand pageCommand = new PageCommand();
        COMMANDS.put("get_pg", pageCommand);
        COMMANDS.put("rfsh", pageCommand);
        COMMANDS.put("get_pg_count", new PageCountCommand());
        COMMANDS.put("get_grouptree", new GroupTreeCommand());
        COMMANDS.put("get_pg_limit", new PageLimitCommand());
        // ContentTypeCommand always sends the whole report. Its type is only a default that a
        // "content" request property overrides.
        COMMANDS.put("export", new ContentTypeCommand("application/crystalclear"));
        COMMANDS.put("pdf", new ContentTypeCommand("application/pdf"));
        // One stateless instance can serve several keys because the handler holds only its final
        // content type.
        ContentTypeCommand ps = new ContentTypeCommand("application/ps");
        COMMANDS.put("ps", ps);
        COMMANDS.put("ps2", ps);
        COMMANDS.put("ps3", ps);
        COMMANDS.put("rtf", new ContentTypeCommand("application/msword"));
        COMMANDS.put("xls", new ContentTypeCommand("application/vnd.ms-excel"));
        ContentTypeCommand csv = new ContentTypeCommand("text/x-comma-separated-values");
        COMMANDS.put("csv", csv);
        COMMANDS.put("data", csv);
        COMMANDS.put("xml", new ContentTypeCommand("text/xml; charset=UTF-8"));
        COMMANDS.put("txt", new ContentTypeCommand("text/plain"));
        COMMANDS.put("jra", new ContentTypeCommand("application/jra"));
        COMMANDS.put("jar", new ContentTypeCommand("application/java-archive"));
        // PageContentCommand sends a single page, page 1 unless the request names one.
        COMMANDS.put("png", new PageContentCommand("image/png"));
        COMMANDS.put("gif", new PageContentCommand("image/gif"));
        PageContentCommand jpeg = new PageContentCommand("image/jpeg");
        COMMANDS.put("jpg", jpeg);
        COMMANDS.put("jpeg", jpeg);
        COMMANDS.put("bmp", new PageContentCommand("image/bmp"));
        // htm and html take the second data block of the stored HTML page, as HtmlPageCommand
        // describes.
        HtmlPageCommand page = new HtmlPageCommand();
        COMMANDS.put("htm", page);
        COMMANDS.put("html", page);
        COMMANDS.put("svg", new SvgCommand());
    }

    /**
     * Builds the whole page in memory first, so the content length is known before any header or
     * byte reaches os. The flag properties are removed from param as they are written, which
     * changes the caller's Properties and what writeResponseHeader later sees.
     */
    public static void writeAppletHtml(HttpServletRequest request, HttpServletResponse response, OutputStream os, Properties param) throws IOException {
        // Set only on the branch without a codebase parameter and reused for the archive path.
        // With an explicit codebase, the archive falls back to the relative jar path unless an
        // archive parameter is given.
        String viewerPath = null;
        // creating the request buffer to write the applet HTML into
        BinaryWriter requestBuffer = new BinaryWriter(1024);

        requestBuffer.write(HTML_HEAD_OPEN, 0, HTML_HEAD_OPEN.length);
        // Every value goes through encodeHtml and then writeString, which keeps only the low 8
        // bits of each char.
        writeString(requestBuffer, encodeHtml(param.getProperty("title", " i-net Crystal-Clear Java Client")));
        requestBuffer.write(TITLE_CLOSE_TAG, 0, TITLE_CLOSE_TAG.length);
        requestBuffer.write(PAGE_STYLE, 0, PAGE_STYLE.length);
        requestBuffer.write(HEAD_CLOSE_TAG, 0, HEAD_CLOSE_TAG.length);
        requestBuffer.write(BODY_OPEN_TAG, 0, BODY_OPEN_TAG.length);
        writeString(requestBuffer, encodeHtml(param.getProperty("bgcolor", "C6C6C6")));
        requestBuffer.write(QUOTE_CLOSE_NEWLINE, 0, QUOTE_CLOSE_NEWLINE.length);
        requestBuffer.write(APPLET_OPEN_TAG, 0, APPLET_OPEN_TAG.length);
        // Applet class name, defaulting to the viewer applet class when the request gives none.
        String code = param.getProperty("code");
        if (code == null) {
            code = "com.inet.viewer.ViewerApplet";
        }
        writeString(requestBuffer, encodeHtml(code));
        requestBuffer.write(CODEBASE_ATTR, 0, CODEBASE_ATTR.length);

        // Codebase priority: the codebase parameter, then the "viewer" setting, then application
        // context plus "/client". For example, context "/app" gives codebase "/app/client".
        if (param.getProperty("codebase") != null) {
            // write codebase from parameter if exists
            writeString(requestBuffer, encodeHtml(param.getProperty("codebase")));
        } else {
            viewerPath = EngineUtils.viewerSettings.get("viewer");
            if (viewerPath != null) {
                // write codebase from the viewer settings
                writeString(requestBuffer, encodeHtml(viewerPath));
            } else {
                // use codebase relative to the application context
                String appContext = param.getProperty("application_context");
                // With no application context, the codebase is just "/client".
                if (appContext != null) {
                    writeString(requestBuffer, encodeHtml(appContext));
                }
                requestBuffer.write(CLIENT_PATH, 0, CLIENT_PATH.length);
            }
        }
        requestBuffer.write(VIEWER_ID_END, 0, VIEWER_ID_END.length);
        // Each viewer flag uses the request value or a default, then is removed. The group tree
        // default comes from EngineUtils.hasGroupTree().
        requestBuffer.write(GROUP_TREE_PARAM, 0, GROUP_TREE_PARAM.length);
        writeString(requestBuffer, encodeHtml(param.getProperty("hasgrouptree", EngineUtils.hasGroupTree() ? "true" : "false")));
        param.remove("hasgrouptree");
        requestBuffer.write(TAG_CLOSE_NEWLINE, 0, TAG_CLOSE_NEWLINE.length);
        requestBuffer.write(PROMPT_ON_REFRESH_PARAM, 0, PROMPT_ON_REFRESH_PARAM.length);
        writeString(requestBuffer, encodeHtml(param.getProperty("promptonrefresh", "false")));
        param.remove("promptonrefresh");
        requestBuffer.write(TAG_CLOSE_NEWLINE, 0, TAG_CLOSE_NEWLINE.length);
        requestBuffer.write(EXPORT_BUTTON_PARAM, 0, EXPORT_BUTTON_PARAM.length);
        writeString(requestBuffer, encodeHtml(param.getProperty("hasexportbutton", "true")));
        param.remove("hasexportbutton");
        requestBuffer.write(TAG_CLOSE_NEWLINE, 0, TAG_CLOSE_NEWLINE.length);
        requestBuffer.write(REFRESH_BUTTON_PARAM, 0, REFRESH_BUTTON_PARAM.length);
        writeString(requestBuffer, encodeHtml(param.getProperty("hasrefreshbutton", "true")));
        param.remove("hasrefreshbutton");
        requestBuffer.write(TAG_CLOSE_NEWLINE, 0, TAG_CLOSE_NEWLINE.length);
        requestBuffer.write(PRINT_BUTTON_PARAM, 0, PRINT_BUTTON_PARAM.length);
        writeString(requestBuffer, encodeHtml(param.getProperty("hasprintbutton", "true")));
        param.remove("hasprintbutton");
        requestBuffer.write(TAG_CLOSE_NEWLINE, 0, TAG_CLOSE_NEWLINE.length);
        requestBuffer.write(STATUS_BAR_PARAM, 0, STATUS_BAR_PARAM.length);
        writeString(requestBuffer, encodeHtml(param.getProperty("hasstatusbar", "true")));
        param.remove("hasstatusbar");
        requestBuffer.write(TAG_CLOSE_NEWLINE, 0, TAG_CLOSE_NEWLINE.length);
        requestBuffer.write(TOOLBAR_PARAM, 0, TOOLBAR_PARAM.length);
        writeString(requestBuffer, encodeHtml(param.getProperty("hastoolbar", "true")));
        param.remove("hastoolbar");
        requestBuffer.write(TAG_CLOSE_NEWLINE, 0, TAG_CLOSE_NEWLINE.length);
        requestBuffer.write(LOGGING_PARAM, 0, LOGGING_PARAM.length);
        writeString(requestBuffer, encodeHtml(param.getProperty("hasloggingenabled", "true")));
        param.remove("hasloggingenabled");
        requestBuffer.write(TAG_CLOSE_NEWLINE, 0, TAG_CLOSE_NEWLINE.length);
        requestBuffer.write(TEXT_SEARCH_PARAM, 0, TEXT_SEARCH_PARAM.length);
        writeString(requestBuffer, encodeHtml(param.getProperty("hastextsearchcontrols", "true")));
        param.remove("hastextsearchcontrols");
        requestBuffer.write(TAG_CLOSE_NEWLINE, 0, TAG_CLOSE_NEWLINE.length);
        requestBuffer.write(ZOOM_PARAM, 0, ZOOM_PARAM.length);
        writeString(requestBuffer, encodeHtml(param.getProperty("haszoomcontrol", "true")));
        param.remove("haszoomcontrol");
        requestBuffer.write(TAG_CLOSE_NEWLINE, 0, TAG_CLOSE_NEWLINE.length);

        // name of report
        requestBuffer.write(REPORT_NAME_PARAM, 0, REPORT_NAME_PARAM.length);
        // The report property must be present: a missing one makes encodeHtml return null, and
        // writeString then calls length() on null.
        writeString(requestBuffer, encodeHtml(param.getProperty("report")));
        requestBuffer.write(QUOTE_CLOSE_NEWLINE, 0, QUOTE_CLOSE_NEWLINE.length);
        requestBuffer.write(AUTO_REFRESH_PARAM, 0, AUTO_REFRESH_PARAM.length);
        // autorefresh defaults to "0" and, unlike the flags, stays in param.
        writeString(requestBuffer, encodeHtml(param.getProperty("autorefresh", "0")));
        requestBuffer.write(QUOTE_CLOSE_NEWLINE, 0, QUOTE_CLOSE_NEWLINE.length);
        // write cookie
        String cookie = param.getProperty("cookie", "");
        // The cookie param tag is written only for a non-empty value. That value is escaped by
        // EncodingUtils.encodeCookieValue instead of encodeHtml.
        if (cookie.length() > 0) {
            requestBuffer.write(COOKIE_PARAM, 0, COOKIE_PARAM.length);
            writeString(requestBuffer, EncodingUtils.encodeCookieValue(cookie));
            requestBuffer.write(QUOTE_CLOSE_NEWLINE, 0, QUOTE_CLOSE_NEWLINE.length);
        }
        // write 128 MB heap space parameter
        requestBuffer.write(JAVA_ARGUMENTS_PARAM, 0, JAVA_ARGUMENTS_PARAM.length);

        // product jar path
        requestBuffer.write(ARCHIVE_PARAM_START, 0, ARCHIVE_PARAM_START.length);
        // Archive priority: the archive parameter, then viewer path plus '/' plus the jar path,
        // then the jar path alone. For example, viewer path "/viewer" gives
        // "/viewer/../core/CC-Viewer.jar".
        if (param.getProperty("archive") != null) {
            writeString(requestBuffer, encodeHtml(param.getProperty("archive")));
        } else if (viewerPath != null) {
            writeString(requestBuffer, encodeHtml(viewerPath));
            requestBuffer.write('/');
            requestBuffer.write(CORE_JAR_PATH);
        } else {
            requestBuffer.write(CORE_JAR_PATH);
        }
        requestBuffer.write(QUOTE_CLOSE_NEWLINE, 0, QUOTE_CLOSE_NEWLINE.length);

        // Message, when java is not active in the browser
        requestBuffer.write(JAVA_DISABLED_MESSAGE, 0, JAVA_DISABLED_MESSAGE.length);

        // The applet was closed inside JAVA_DISABLED_MESSAGE, so only body and html remain.
        requestBuffer.write(BODY_CLOSE_TAG, 0, BODY_CLOSE_TAG.length);
        requestBuffer.write(HTML_CLOSE_TAG, 0, HTML_CLOSE_TAG.length);
        // requestBuffer.size() is the exact body length, so the content length matches the bytes
        // written next.
        writeResponseHeader(request, response, param, os, "200", requestBuffer.size(), "text/html; charset=UTF-8");

        // The buffered page is copied to os in one step only after the header, keeping header and
        // body in order.
        requestBuffer.writeTo(os);
        // finally flush stream
        os.flush();
    }

    /**
     * Dispatch the request.
     *
     * @param request the HTTP request
     * @param os The stream to write the data to
     * @param param the params of the request
     * @param checker the checks that must be made
     * @throws Exception if the request could not be handled
     */
    public static void dispatch(HttpServletRequest request, HttpServletResponse response, OutputStream os, Properties param, PropertiesChecker checker,
            Object eventContext) throws Exception {
        // The process-wide cache; ping, rfsh and the final key lookup below all use it.
        Cache cache = Cache.getCache();
        // The locale is cut to "ll" or "ll_CC" and written back before any cache key is made.
        // "de-DE" becomes "de" (char 2 is not '_'), "deu" becomes "de", "en_US_POSIX" becomes
        // "en_US", and "de_DE" stays.
        if (EngineUtils.shouldNormalizeLocale()) {
            String locale = param.getProperty("locale");
            if (locale != null) {
                if (locale.length() > 2 && locale.charAt(2) != '_') {
                    locale = locale.substring(0, 2);// language only
                }
                if (locale.length() > 5) {
                    locale = locale.substring(0, 5);// language + country
                }
                param.put("locale", locale);
            }
        }
        String cmd = param.getProperty("cmd");

        // Returns before any header or byte is written.
        if ("stop".equals(cmd)) {
            // send nothing when Engine sends stop command
            return;
        }
        // Ping replies with a framed boolean telling whether the cached report still exists, and
        // an existing entry has its timeout reset. The key comes from createKey(param) without the
        // checker.
        if ("ping".equals(cmd)) {
            ReportCacheKey key = cache.createKey(param);
            BinaryWriter bin = new BinaryWriter();
            JavaFormatContext.writeHeader(bin);
            bin.writeInt(120);
            // start is the offset after the int written above. patchLength gets that offset and
            // the count of bytes written after it, here 1 for the boolean.
            int start = bin.size();
            if (cache.exists(key)) {
                cache.resetCacheTimeout(key);
                bin.writeBoolean(true);
            } else {
                bin.writeBoolean(false);
                BaseUtils.info("Viewer tried pinging report which no longer exists in the cache: " + param);
            }
            bin.patchLength(start, bin.size() - start);
            JavaFormatContext.writeFooter(bin);
            byte[] content = bin.toByteArray();
            writeResponseHeader(request, response, param, os, "200", content.length, "application/crystalclear");

            // The prebuilt byte array goes out in one write after the header.
            os.write(content);
            os.flush();
            return;
        }
        if ("search".equals(cmd)) {
            // phrase and flags are removed from param before the searcher sees it. Any parse
            // failure, including a missing flags or page value, falls back to 0.
            String phrase = (String) param.remove("phrase");
            int flags;
            try {
                flags = Integer.parseInt((String) param.remove("flags"));
            } catch (Throwable th) {
                flags = 0;
            }
            int page;
            try {
                page = Integer.parseInt(param.getProperty("page"));
            } catch (Throwable th) {
                page = 0;
            }
            byte[] content;
            try {
                // A ViewerException whose cause is an Exception is unwrapped and the cause is
                // rethrown; otherwise the ViewerException itself is rethrown.
                content = new AjaxSearcher(param, checker, eventContext).search(phrase, page, flags);
            } catch (ViewerException ve) {
                Throwable cause = ve.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw ve;
            }
            //send everything back to the client
            writeResponseHeader(request, response, param, os, "200", content.length, "application/crystalclear");
            // With a servlet response the body goes in one write; on a raw stream it goes in
            // 50000-byte chunks through writeBytes.
            if (response != null) {
                os.write(content);
            } else {
                writeBytes(os, content);
            }
            return;
        }
        // rfsh does not return here. After its cache changes it falls through to executeCommand,
        // which serves a page with PageCommand.
        if ("rfsh".equals(cmd)) {
            // Refresh process
            // delete an existing report from cache and force recalculating to matching properties
            ReportCacheKey key = cache.createKey(param, checker, eventContext);
            BaseUtils.info("creating a new engine: " + key.getReport());
            // A finished report is deleted along with every other cached key that has an equal
            // report and equal parameters. An unfinished one is left as it is, after an optional
            // prompt check.
            if (cache.isFinished(key)) {
                cache.delete(key);
                final ReportCacheKey[] reports = cache.getReports();
                for (int i = 0; i < reports.length; i++) {
                    ReportCacheKey dkey = reports[i];
                    if (dkey.getReport().equals(key.getReport()) && dkey.getParameter().equals(key.getParameter())) {
                        cache.delete(dkey);
                    }
                }
            } else {
                String promptRequest = param.getProperty("promptonrefresh", "false");
                // The prompt check runs only for promptonrefresh "1" or "true". It builds a
                // renderer from a fresh engine for the request parameters.
                if (promptRequest.equals("1") || promptRequest.equals("true")) {
                    PromptValidator.checkPrompts(EngineUtils.createRenderer(Cache.getEngineFactory().createEngine(param)), param);
                }
                BaseUtils.warning("ignore rfsh");
            }
        }

        // Fonts are fetched as a java export with a negated page number. A missing page becomes
        // "-1" and page "3" becomes "-3". This runs before getKey, so the key sees the rewritten
        // values.
        if ("font".equals(param.get("export_fmt"))) {
            // fonts are requested as java export with a negative page number
            param.put("export_fmt", "java");
            param.put("page", "-" + param.getProperty("page", "1"));
        }
        // getKey receives the possibly rewritten param together with the checker and event
        // context, and the key it returns is handed on.
        executeCommand(request, response, os, cache.getKey(param, checker, eventContext), param, checker, eventContext);
    }

    /**
     * executes the request
     *
     *
     * @param request the HTTP request
     * @param os stream to write all data to
     * @param param the params of the request
     * @param checker the checks that must be made
     * @throws Exception if the command failed
     */
    public static void executeCommand(HttpServletRequest request, HttpServletResponse response, OutputStream os, ReportCacheKey key, Properties param, PropertiesChecker checker,
            Object eventContext) throws Exception {
        // With no output stream nothing is sent and no command runs.
        if (os == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("scheduling, toClient canceled (out is null)");
            }
            return;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("Request Properties:" + param);
        }

        // Command choice: a non-empty init wins, otherwise cmd, otherwise export_fmt when cmd is
        // null. For example, cmd absent with export_fmt "pdf" selects the PDF handler, and cmd
        // "get_pg" with init "html" selects the HTML handler.
        String cmd = param.getProperty("cmd");
        if (param.getProperty("init", "").length() > 0) {
            cmd = param.getProperty("init");
        } else if (cmd == null && param.getProperty("export_fmt", "").length() > 0) {
            cmd = param.getProperty("export_fmt");
        }
        // The raw page string, possibly null; each handler reads it in its own way.
        String startPage = param.getProperty("page");
        try {
            Command command = COMMANDS.get(cmd);
            if (command != null) {
                command.handle(request, response, os, key, param, startPage, checker, eventContext);
            } else {
                throw new IllegalArgumentException("Unknown command:" + cmd);
            }
            BaseUtils.info("End of toClient");
        } catch (Exception ex) {
            BaseUtils.error(String.valueOf(param));
            throw ex;
        }
    }

    /**
     * sends the one or more pages to the client
     *
     *
     *
     * @param request the HTTP request
     * @param out the stream to write all data to
     * @param key the engine key
     * @param contentType the content-type to use
     * @param startPage if not <code>null</code> only send that one page
     * @param param params of the request
     * @throws Exception if the pages could not be sent
     */
    private static void sendPages(HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key, String contentType, String startPage, Properties param)
            throws Exception {
        // lock and unlock bracket the whole send, and finally releases the lock on early returns
        // and exceptions too.
        Cache cache = Cache.getCache();
        try {
            cache.lock(key);
            byte[] pageData;
            // Without a start page all pages are sent. The total size is fetched first because it
            // becomes the content length of the non-SVG reply.
            if (startPage == null) {
                int length = cache.getTotalPageSizeAndWait(key, 600000);
                // The failure check runs after a wait on the report, so a render failure is known
                // by then.
                if (sendFailedReportIfAny(request, response, out, key, param)) {
                    return;
                }
                int count = cache.getPageCountAndWait(key, 600000);
                if ("svg".equals(param.getProperty("export_fmt"))) {
                    ByteArrayOutputStream svgPackage = new ByteArrayOutputStream();
                    String file = param.getProperty("file");
                    // The package name is the text between the last '/' and the last '.' of file,
                    // e.g. "out/report.svg" gives "report". file needs a '.' after its last slash,
                    // or substring throws.
                    if (file != null && file.length() != 0) {
                        svgPackage.write(SVGUtils.getSvgViewerPackage(count, true, file.substring(file.lastIndexOf("/") + 1, file.lastIndexOf(".")), SVGUtils.getAutoRefresh(param)));
                        String pageName;
                        for (int pageNumber = 1; pageNumber <= count; pageNumber++) {
                            pageData = cache.getPageAndWait(key, pageNumber, 600000);
                            pageName = pageNumber + ".svg";
                            // Each page becomes a named block "1.svg", "2.svg" and so on, in page
                            // order.
                            writeNamedBlock(svgPackage, pageName, pageData);
                        }
                        // end marker of the package
                        svgPackage.write(encodeIntLE(-1));
                        // send SVG package to client
                        writeResponseHeader(request, response, param, out, "200", svgPackage.toByteArray().length, contentType);
                        // The package is complete, so this array has the same length as the one
                        // given to the header.
                        out.write(svgPackage.toByteArray());
                    } else {
                        // An SVG export without a file parameter ends in a NoExportFile
                        // ReportException.
                        throw ReportExceptionFactory.createReportException(ErrorCode.NoExportFile);
                    }
                } else {
                    // send all pages to client
                    writeResponseHeader(request, response, param, out, "200", length, contentType);
                    // Pages are streamed one by one under the length given earlier, so their sizes
                    // must add up to that total.
                    for (int pageNumber = 1; pageNumber <= count; pageNumber++) {
                        pageData = cache.getPageAndWait(key, pageNumber, 600000);
                        writeBytes(out, pageData);
                    }
                }
            } else {
                // send one single page to client
                pageData = cache.getPageAndWait(key, Integer.parseInt(startPage), 600000);
                // The single page is parsed from startPage, so a non-numeric value throws
                // NumberFormatException before this check.
                if (sendFailedReportIfAny(request, response, out, key, param)) {
                    return;
                }
                writeResponseHeader(request, response, param, out, "200", pageData.length, contentType);
                writeBytes(out, pageData);
            }
        } finally {
            cache.unlock(key);
        }
    }

    /**
     * Sends the whole array through the chunked writer.
     */
    public static void writeBytes(OutputStream out, byte[] bytes) throws IOException {
        writeBytesInChunks(out, bytes, 0, bytes.length);
    }

    /**
     * writes the bytes in chunks of 50000 bytes
     */
    public static void writeBytesInChunks(OutputStream out, byte[] bytes, int start, int length) throws IOException {
        // For length 120000 there are 2 full chunks at start and start+50000, then 20000 bytes at
        // start+100000. When length divides evenly, the last write has 0 bytes.
        int buflength = 50000;
        int divide = length / buflength;
        int rest = length % buflength;
        for (int p = 0; p < divide; p++) {
            out.write(bytes, start + (p * buflength), buflength);
        }
        out.write(bytes, start + (divide * buflength), rest);
    }

    /**
     * checks if the report has an error and sends the error if needed
     *
     * @return false when no error is detected
     */
    private static boolean sendFailedReportIfAny(HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key, Properties param) throws Exception {
        // A failed report keeps a serialized Throwable as page 1. It is read back with
        // BaseUtils.classLoader and rendered as the error reply, and true tells callers to stop.
        Cache cache = Cache.getCache();
        if (cache.isFailedReport(key)) {
            byte[] pageData = cache.getPageAndWait(key, 1, 600000);
            ByteArrayInputStream bin = new ByteArrayInputStream(pageData);
            ClassResolvingObjectInputStream in = new ClassResolvingObjectInputStream(bin, BaseUtils.classLoader);
            sendEngineErrorPage(request, response, (Throwable) in.readObject(), out, param);
            return true;
        }
        return false;
    }

    /**
     * writes the header information
     *
     * @param out the stream to write the data to
     * @param statusCode the status (for example 200, 401)
     * @param contentLength the length of the content
     * @param contentType the type of the content
     * @param param the parameter send to the server by the client
     * @throws IOException
     */
    public static void writeResponseHeader(HttpServletRequest request, HttpServletResponse response, Properties param, OutputStream out, String statusCode, int contentLength, String contentType)
            throws IOException {
        // Without a servlet response nothing is written, so callers on a raw stream send only the
        // body. out is not used here.
        if (response != null) {
            response.setContentLength(contentLength);
            HeaderWriter.writeHeaders(request, response, param, statusCode, contentType);
        }
    }

    private static void writeNamedBlock(OutputStream out, String name, byte[] bytes) throws IOException {
        // Block layout: 4-byte little-endian name length, the name bytes from getBytes(), 4-byte
        // little-endian data length, then the data. name.length() counts chars, which equals the
        // byte count for ASCII names such as "3.svg".
        out.write(encodeIntLE(name.length()));
        out.write(name.getBytes());
        out.write(encodeIntLE(bytes.length));
        out.write(bytes);
    }

    /**
     * encodes an integer as 4 bytes, least significant byte first
     *
     * @param value the value to encode
     * @return the 4 bytes of the integer
     */
    private static byte[] encodeIntLE(int value) {
        // Least significant byte first: 258 gives {2, 1, 0, 0}, and -1 gives four 0xFF bytes, the
        // end marker of the SVG package.
        byte[] result = new byte[4];
        result[3] = (byte) (value >> 24);
        result[2] = (byte) (value >> 16);
        result[1] = (byte) (value >> 8);
        result[0] = (byte) value;
        return result;
    }

    /**
     * writes a String as bytes
     *
     * @param out the stream to write to
     * @param s the string to write
     * @throws IOException
     */
    public static void writeString(OutputStream out, String s) throws IOException {
        // Each char goes through write(int), so one byte per char with only its low 8 bits kept.
        // For example, 'é' (0xE9) becomes byte 0xE9, and chars above 0xFF lose their high bits.
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    /**
     * encodes the HTML special characters of a text for use in HTML content and attribute values
     *
     * @param s the text, can be null
     * @return the encoded text or null
     */
    private static String encodeHtml(String s) {
        // Null passes through. Only & < > " and ' are replaced, so a"b becomes a&quot;b.
        if (s == null) {
            return null;
        }
        // The builder starts at the input length and grows as replacements add chars, e.g. '&'
        // adds four.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @param request the HTTP request
     * @param out control stream to put messages
     */
    public static void sendEngineErrorPage(HttpServletRequest request, HttpServletResponse response, Throwable th, OutputStream out, Properties param) {
        // Renders the Throwable as an error body, stores its content type in param's "content"
        // property and picks a status. Any exception inside is logged and not rethrown.
        BaseUtils.warning("sending engine message: " + th);
        BaseUtils.printStackTrace(th);
        try {
            byte[] data = ResponseHelper.renderError(th, param);
            String type = ResponseHelper.getContentType(param);
            param.setProperty("content", type);
            String status;
            // do some transformation where need to have a non 200 error
            if (th instanceof PermissionException && ((PermissionException) th).isRecoverable()) {
                status = "401";
            } else if (th instanceof PromptRequestWarning) {
                status = "200";
            } else if (th instanceof ReportException && ((ReportException) th).messageId == 218) {
                status = "404";
            } else {
                status = "200";
            }

            // Write failures are swallowed inside writeErrorResponse, so the flush below still
            // runs.
            writeErrorResponse(request, response, param, out, status, data, type);

            out.flush();

        } catch (Exception ex) {
            BaseUtils.warning("Could not send engine error page");
            BaseUtils.printStackTrace(ex);
        }
    }

    private static void writeErrorResponse(HttpServletRequest request, HttpServletResponse response, Properties param, OutputStream out, String status, byte[] data, String type) {
        // Catches Throwable, so a failed header or body write only prints a stack trace.
        try {
            writeResponseHeader(request, response, param, out, status, data.length, type);
            out.write(data);
        } catch (Throwable th) {
            // if any error occurred just print the stack trace
            BaseUtils.printStackTrace(th);
        }
    }

    /**
     * the interface for command object that handle one request command
     */
    private interface Command {

        /**
         * Handle one request command
         *
         * @param request the HTTP request
         * @param out the stream to write the response to
         * @param key the key for the report
         * @param param the parameter
         * @param startPage the page
         * @param checker the checks
         * @param eventContext the event context
         * @throws Exception if something went wrong
         */
        public abstract void handle(HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key, Properties param, String startPage,
                PropertiesChecker checker, Object eventContext) throws Exception;
    }

    /**
     * return one page
     */
    private static class PageCommand implements Command {

        /**
         * Stateless handler for one page. The page defaults to 1 when startPage is null, and a
         * non-numeric value throws NumberFormatException.
         */
        public void handle(HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key, Properties param, String startPage, PropertiesChecker checker,
                Object eventContext) throws Exception {
            Cache cache = Cache.getCache();
            byte[] pageData;
            int page = 1;
            if (startPage != null) {
                page = Integer.parseInt(startPage);
            }
            try {
                pageData = cache.getPageAndWait(key, page, 600000);
            } catch (PageOutOfRangeException poore) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(poore);
                }
                // deliver at least the last page
                pageData = cache.getPageAndWait(key, poore.getPageCount(), 600000);
            } catch (KeyNotFoundException knfe) {
                // no report key found
                ReportCacheKey newKey = cache.getKey(param, checker, eventContext);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("KeyNotFound\n" + key + "\n" + newKey);
                }
                try {
                    pageData = cache.getPageAndWait(key, page, 600000);
                } catch (PageOutOfRangeException poore) {
                    // deliver at least the last page
                    pageData = cache.getPageAndWait(key, poore.getPageCount(), 600000);
                }
            }
            // Checked after the fetch, because the fetch waits until the report has rendered or
            // failed.
            if (sendFailedReportIfAny(request, response, out, key, param)) {
                return;
            }
            // A null page ends in a NullPointerException with this message.
            if (pageData == null) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("pageData is NULL: " + param);
                }
                throw new NullPointerException("pageData is NULL");
            }
            // The content type defaults to application/crystalclear unless param has "content",
            // which sendEngineErrorPage also sets.
            writeResponseHeader(request, response, param, out, "200", pageData.length, param.getProperty("content", "application/crystalclear"));
            if (response != null) {
                out.write(pageData);
            } else {
                writeBytes(out, pageData);
            }
        }
    }

    /**
     * return the number of pages.
     */
    private static class PageCountCommand implements Command {

        public void handle(HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key, Properties param, String startPage, PropertiesChecker checker,
                Object eventContext) throws Exception {
            Cache cache = Cache.getCache();
            // Stays -1 when the cache throws a ReportException, so the client then gets -1.
            int count = -1;
            try {
                // Each KeyNotFoundException calls getKey and tries again; the loop ends only on
                // success or another exception.
                while (true) {
                    try {
                        count = cache.getPageCountAndWait(key, 600000);
                        break;
                    } catch (KeyNotFoundException knfe) {
                        // no report key found
                        cache.getKey(param, checker, eventContext);
                    }
                }
            } catch (ReportException ex) {
                // ignored, the page count stays -1
            }

            try {
                // Big-endian, unlike encodeIntLE: 5 gives {0, 0, 0, 5} and -1 gives four 0xFF
                // bytes.
                byte[] b = new byte[4];
                b[0] = (byte) (count >> 24);
                b[1] = (byte) (count >> 16);
                b[2] = (byte) (count >> 8);
                b[3] = (byte) count;
                writeResponseHeader(request, response, param, out, "200", b.length, "application/crystalclear");
                if (response != null) {
                    out.write(b);
                } else {
                    writeBytes(out, b);
                }
            } catch (Exception ex) {
                // ignore write errors
                return;
            }
        }
    }

    /**
     * checks if currently a hard page limit is exceeded
     */
    private static class PageLimitCommand implements Command {

        public void handle(HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key, Properties param, String startPage, PropertiesChecker checker,
                Object eventContext) throws Exception {
            Cache cache = Cache.getCache();
            // Stays false when the cache throws a ReportException.
            boolean isExceeded = false;
            try {
                while (true) {
                    try {
                        isExceeded = cache.isPageLimitExceeded(key);
                        break;
                    } catch (KeyNotFoundException knfe) {
                        // no report key found
                        cache.getKey(param, checker, eventContext);
                    }
                }
            } catch (ReportException ex) {
                // ignored, the limit counts as not exceeded
            }
            BinaryWriter writer = new BinaryWriter();
            JavaFormatContext.writeHeader(writer);
            // Framed like the ping reply: a fixed int, then the boolean, whose length patchLength
            // records after the start offset.
            writer.writeInt(121);
            int start = writer.size();
            // The check counts as activity, so the cache entry's timeout is reset before the
            // answer is written.
            cache.resetCacheTimeout(key);

            writer.writeBoolean(isExceeded);

            writer.patchLength(start, writer.size() - start);
            JavaFormatContext.writeFooter(writer);

            byte[] bytes = writer.toByteArray();

            writeResponseHeader(request, response, param, out, "200", bytes.length, "application/crystalclear");
            // One write of the framed bytes, whether or not a servlet response exists.
            out.write(bytes);
        }
    }

    /**
     * returns the grouptree
     */
    private static class GroupTreeCommand implements Command {

        public void handle(HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key, Properties param, String startPage, PropertiesChecker checker,
                Object eventContext) throws Exception {
            Cache cache = Cache.getCache();
            // The grouptree parameter is parsed by EngineUtils.saveParams into its own Properties.
            // type defaults to 3 and instance to -1, and non-numeric values throw
            // NumberFormatException.
            String grouptree = param.getProperty("grouptree", "");
            Properties groupTreeProperties = new Properties();
            EngineUtils.saveParams(grouptree, groupTreeProperties, false);
            int treetype = Integer.valueOf(groupTreeProperties.getProperty("type", "3"));
            int instance = Integer.valueOf(groupTreeProperties.getProperty("instance", "-1"));
            // For type 2 the subreport instance is subtracted: instance 7 with subreport instance
            // 3 asks for 4.
            if (treetype == 2) {
                String subreportStr = param.getProperty("subreport", "");
                Properties subreportProperties = new Properties();
                EngineUtils.saveParams(subreportStr, subreportProperties, false);
                int subinstance = Integer.valueOf(subreportProperties.getProperty("instance", "0")).intValue();
                instance -= subinstance;
            }
            byte[] groupTree = cache.getGroupTreeAndWait(key, instance, treetype, 600000);
            // A null tree ends in a NullPointerException.
            if (groupTree == null) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("groupTree is NULL: " + param);
                }
                throw new NullPointerException("groupTree is NULL");
            }
            writeResponseHeader(request, response, param, out, "200", groupTree.length, param.getProperty("content", "application/crystalclear"));
            // Always chunked, with or without a servlet response.
            writeBytes(out, groupTree);
        }
    }

    /**
     * return page with fixed content type
     */
    private static class ContentTypeCommand implements Command {

        /**
         * Default type, replaced by a "content" request property when one is present.
         */
        private final String contentType;

        ContentTypeCommand(String contentType) {
            this.contentType = contentType;
        }

        public void handle(HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key, Properties param, String startPage, PropertiesChecker checker,
                Object eventContext) throws Exception {
            // null is passed as start page, so sendPages always sends the whole report and ignores
            // any page parameter.
            sendPages(request, response, out, key, param.getProperty("content", contentType), null, param);
        }
    }

    /**
     * return page with fixed content type and page number from parameter
     */
    private static class PageContentCommand implements Command {

        private final String contentType;

        PageContentCommand(String contentType) {
            this.contentType = contentType;
        }

        public void handle(HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key, Properties param, String startPage, PropertiesChecker checker,
                Object eventContext) throws Exception {
            // Page 1 is used when the request gives no page.
            if (startPage == null) {
                startPage = "1";
            }
            sendPages(request, response, out, key, param.getProperty("content", contentType), startPage, param);
        }
    }

    private static class HtmlPageCommand implements Command {

        public void handle(HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key, Properties param, String startPage, PropertiesChecker checker,
                Object eventContext) throws Exception {
            Cache cache = Cache.getCache();
            // Format of HTML data: two blocks, each a little-endian DWORD length followed by the data;
            // the second block is sent. A length of -1 means the data was not found.
            int page = 1;
            // The page number is the number before ".htm", or else before ".png", plus one:
            // "3.htm" gives 4, and ".htm" (index 0) gives 1. A name with neither is logged and
            // nothing is written.
            if (startPage != null) {
                int idx = startPage.indexOf(".htm");
                if (idx == -1) {
                    idx = startPage.indexOf(".png");
                }
                if (idx == -1) {
                    BaseUtils.error("HTML Export page not found: " + startPage);
                    return;
                }
                if (idx == 0) {
                    page = 1;
                } else {
                    page = Integer.parseInt(startPage.substring(0, idx)) + 1;
                }
            }
            byte[] pageData = null;
            // Each KeyNotFoundException calls getKey and retries until the page arrives or another
            // exception occurs.
            while (true) {
                try {
                    pageData = cache.getPageAndWait(key, page, 600000);
                    break;
                } catch (KeyNotFoundException knfe) {
                    // no report key found
                    cache.getKey(param, checker, eventContext);
                }
            }
            if (sendFailedReportIfAny(request, response, out, key, param)) {
                return;
            }
            // Little-endian length of the first block: bytes {10, 0, 0, 0} give 10, and four 0xFF
            // bytes give -1.
            int length = (pageData[0] & 0xff) + ((pageData[1] & 0xff) << 8) + ((pageData[2] & 0xff) << 16) + ((pageData[3] & 0xff) << 24);
            if (length == -1) {
                throw new ReportException("Data not found : page=" + startPage, 0);
            }
            // Skips the 4-byte length and the first block. A first length of 10 gives index 14, so
            // at least 18 bytes are needed to read the second length.
            int index = 4;
            index += length;
            if (index + 4 > pageData.length) {
                throw new ReportException("Wrong HTML data: length=" + length + " page=" + startPage, 0);
            }
            // Reads the second length, and index ends at the start of the second block, 18 in the
            // example above.
            length = (pageData[index++] & 0xff) + ((pageData[index++] & 0xff) << 8) + ((pageData[index++] & 0xff) << 16) + ((pageData[index++] & 0xff) << 24);
            if (length == -1) {
                throw new ReportException("Data not found : page=" + startPage, 0);
            }
            // Only the second block is sent: length bytes from index, with that length as content
            // length.
            writeResponseHeader(request, response, param, out, "200", length, param.getProperty("content", "text/html; charset=UTF-8"));
            writeBytesInChunks(out, pageData, index, length);
        }
    }

    private static class SvgCommand implements Command {

        public void handle(HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key, Properties param, String startPage, PropertiesChecker checker,
                Object eventContext) throws Exception {
            Cache cache = Cache.getCache();
            // Fetching page 1 first waits for the report, so the failure check below sees its
            // final state.
            byte[] data = cache.getPageAndWait(key, 1, 600000);
            if (cache.isFailedReport(key)) {
                //report failed so go on page #1 to render the error page
                startPage = "1";
            }
            // With a page number, that page's SVG is sent, retrying on KeyNotFoundException as in
            // the other handlers.
            if (startPage != null) {
                int page = Integer.parseInt(startPage);
                // single file
                while (true) {
                    try {
                        data = cache.getPageAndWait(key, page, 600000);
                        break;
                    } catch (KeyNotFoundException knfe) {
                        // no report key found
                        cache.getKey(param, checker, eventContext);
                    }
                }
            } else {
                // prompt parameters of the request
                String paramString = "";
                // Each request property starting with "prompt" is appended as "&name=value" with a
                // URL-encoded value, e.g. prompt0 "a b" gives "&prompt0=a+b". Order follows the
                // Properties key enumeration.
                Enumeration enu = param.keys();
                String pKey;
                while (enu.hasMoreElements()) {
                    pKey = (String) enu.nextElement();
                    if (pKey.startsWith("prompt")) {
                        paramString += '&' + pKey;
                        paramString += '=' + URLEncoder.encode(param.getProperty(pKey), "UTF8");
                    }
                }
                // A missing application context becomes the empty string.
                String applicationContext = param.getProperty("application_context");
                applicationContext = applicationContext == null ? "" : applicationContext;
                int autoRefresh = SVGUtils.getAutoRefresh(param);
                data = SVGUtils.getSvgViewer("\"" + paramString + "\"", applicationContext, autoRefresh);
            }
            // A failed report still produces an error page; page 1 was forced above for that case.
            if (sendFailedReportIfAny(request, response, out, key, param)) {
                return;
            }
            // The HTML viewer page is sent when no page was asked for, and the SVG image type
            // otherwise.
            writeResponseHeader(request, response, param, out, "200", data.length, startPage == null ? "text/html; charset=UTF-8" : "image/svg+xml");
            writeBytes(out, data);
        }
    }

}
