/*
 * Serves report requests over HTTP. init loads the configuration, picks a PropertiesChecker and
 * tries to start an embedded RepositoryServlet; destroy unregisters the "repo" URL protocol and
 * shuts the settings down. service sends OPTIONS, PROPFIND and /repository requests to that
 * repository servlet. Any other request becomes a Properties map, is normalized, gains context,
 * locale, cookie and client address, and is offered to the configured request handlers in turn. If
 * no handler takes it, a request that names a report is counted against the licensed client limit
 * and then rendered directly, shown as an HTML viewer page, or, for PUT, served from the report
 * cache or run from a serialized Engine in the body.
 */
package com.inet.report;

import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.RequestLocaleSetter;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.permissions.PropertiesUserSource;
import com.inet.report.schedule.Scheduler;
import com.inet.report.servlet.ProxyHttpServletRequest;
import com.inet.report.statistic.StatisticsCollector;
import com.inet.report.util.PropertiesNormalizer;
import com.inet.report.util.ReportResponseWriter;
import com.inet.report.util.ServletUtils;
import com.inet.report.util.UrlResolver;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;

public class ReportServlet extends HttpServlet implements PropertiesChecker {
    private static final long serialVersionUID = 4286145814381967002L;
    /**
     * Assigned in init before its own init runs, so if only RepositoryServlet.init fails the field
     * stays set and service still routes repository requests to it.
     */
    private RepositoryServlet repositoryServlet;
    /**
     * Static, so one checker is shared by every instance of this servlet; each check method below
     * delegates to it only when it is non-null.
     */
    private static PropertiesChecker propertiesChecker;

    public ReportServlet() {
        BaseUtils.initialize();
    }

    @Override // javax.servlet.Servlet
    public void init(ServletConfig servletConfig) throws ServletException {
        // super.init must run first so that getServletConfig and getServletContext work in the
        // later steps.
        super.init(servletConfig);
        ServletUtils.initialize(servletConfig);
        ReportSettings.setViewerFlag(true);
        Scheduler.getInstance();
        ReportSettings.reloadConfiguration();
        // The key's default value is also the class name that is tried, which is why the catch
        // below compares the value against "PropertyChecker".
        String trim = ReportSettings.configuration.get("PropertyChecker", "PropertyChecker").trim();
        try {
            // Starts from the global checker; an empty configured value keeps it, and a failed
            // class load also leaves this value in place.
            propertiesChecker = ReportSettings.propertiesChecker;
            if (trim.length() > 0) {
                propertiesChecker = (PropertiesChecker) BaseUtils.classForName(trim).newInstance();
            }
        } catch (Throwable th) {
            // Failing to load the default name is expected, so it is only logged at debug level;
            // any other configured name that fails is a warning.
            if (trim.equals("PropertyChecker")) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[PropertiesChecker] no default PropertiesChecker found");
                }
            } else {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("[PropertiesChecker] could not load class \"" + trim + "\" reason:" + th.getClass().getName());
                }
                if (BaseUtils.isParanoid()) {
                    BaseUtils.paranoid(th);
                }
            }
        }
        if (propertiesChecker != null && BaseUtils.isDebug()) {
            BaseUtils.debug("[PropertiesChecker] using class \"" + propertiesChecker.getClass().getName() + "\"");
        }
        try {
            this.repositoryServlet = new RepositoryServlet();
            this.repositoryServlet.init(servletConfig);
        } catch (Throwable th2) {
            // A missing class means the repository component is absent, and the message depends on
            // whether the license covers the repository.
            if (th2 instanceof ClassNotFoundException) {
                if (LicenseInfo.hasRepositoryLicense()) {
                    BaseUtils.warning("The component Repository is not installed or incomplete!\nPlease reinstall the software in order to use the repository.");
                } else {
                    BaseUtils.info("The component Repository is not installed or incomplete! A plus license is necessary to use this feature.");
                }
            } else {
                BaseUtils.error("Repository can't init.");
                BaseUtils.printStackTrace(th2);
            }
        }
    }

    @Override
    public void destroy() {
        BaseUtils.info("Servlet destroy called");
        try {
            // remove the "repo" protocol handler from the URL handler cache
            Field declaredField = URL.class.getDeclaredField("handlers");
            if (declaredField != null) {
                declaredField.setAccessible(true);
                Object obj = declaredField.get(null);
                // Only a Hashtable-based handler cache is changed; any other type is left as it
                // is.
                if (obj instanceof Hashtable) {
                    ((Hashtable) obj).remove("repo");
                }
            }
        } catch (Throwable th) {
            if (BaseUtils.isError()) {
                BaseUtils.error("Could not deregister repo protocol.");
                BaseUtils.error(th);
            }
        }
        // Settings are shut down before the log stream is closed, so messages written during
        // shutdown can still be logged.
        ReportSettings.shutdownAll();
        BaseUtils.closeLogStream();
        super.destroy();
    }

    public void doExecRequest(Properties properties, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        // The path passed in is application context plus servlet context; when "report" is absent
        // it becomes the report name, and the resolved URL replaces "report" before the writer
        // reads it.
        resolveReportUrl(properties, properties.getProperty("application_context") + properties.getProperty("context", "/"));
        ReportResponseWriter.writeReport(httpServletRequest, httpServletResponse, httpServletResponse.getOutputStream(), properties, this, httpServletRequest);
    }

    public void doWriteHtmlPage(Properties properties, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ReportException, ServletException {
        ServletOutputStream outputStream = httpServletResponse.getOutputStream();
        httpServletResponse.setContentType("text/html");
        String relevantParams = ReportSettings.getRelevantParams(properties);
        // Overwrites "report" with the viewer URL: http_server_port, then application context,
        // then context, then "?" and the report-relevant parameters.
        properties.put("report", properties.getProperty("http_server_port") + properties.getProperty("application_context", "") + properties.getProperty("context", "/") + "?" + relevantParams);
        try {
            checkHtmlPageProperties(properties);
        } catch (Exception e) {
            BaseUtils.warning("Could not check HTML properties:");
            BaseUtils.printStackTrace(e);
            // String.valueOf turns a null message into the text "null", so the ReportException
            // always has a message.
            throw new ReportException(String.valueOf(e.getMessage()), 0);
        }
        ReportResponseWriter.writeHtmlPage(httpServletRequest, httpServletResponse, outputStream, properties);
    }

    // registers the client and enforces the licensed maximum number of clients
    private static final void registerClient(String str) throws ReportException {
        // A null client map means no client limit applies.
        if (LicenseInfo.getClientMap() != null) {
            if (!LicenseInfo.getClientMap().containsKey(str)) {
                LicenseInfo.getClientMap().put(str, str);
            }
            // Example: with a maximum of 2 and clients a and b known, client c makes the size 3,
            // so c is removed again and the error lists [a, b]; a client already in the map never
            // raises the size.
            if (LicenseInfo.getClientMap().size() > LicenseInfo.getMaxClients()) {
                LicenseInfo.getClientMap().remove(str);
                String clients = LicenseInfo.getClientMap().keySet().toString();
                throw ReportExceptionFactory.createReportException(ErrorCode.MaxClients, LicenseInfo.getLicenseText(), clients);
            }
        }
    }

    public void afterPropertiesStoredHook(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Properties properties) throws ServletException, IOException {
        // Public extension point called by service after the client address is added; by default
        // it only stores the properties with ServletUtils.
        ServletUtils.storeProperties(httpServletRequest, properties);
    }

    @Override // com.inet.report.PropertiesChecker
    public void checkProperties(Properties properties, Object obj) throws ReportException {
        // The extra argument is dropped; checking depends only on the static checker.
        checkProperties(properties);
    }

    protected void setPropertiesChecker(PropertiesChecker propertiesChecker2) {
        // Replaces the checker for every instance, because the field is static.
        propertiesChecker = propertiesChecker2;
    }

    PropertiesChecker getPropertiesChecker() {
        return propertiesChecker;
    }

    public void checkProperties(Properties properties) throws ReportException {
        if (propertiesChecker != null) {
            propertiesChecker.checkProperties(properties, null);
        }
    }

    @Override // com.inet.report.PropertiesChecker
    public void checkProperties(Engine engine, Properties properties, Object obj) throws ReportException {
        checkProperties(engine, properties);
    }

    public void checkProperties(Engine engine, Properties properties) throws ReportException {
        // A configured checker takes over completely, and the datasource reconnection below is
        // skipped.
        if (propertiesChecker != null) {
            propertiesChecker.checkProperties(engine, properties, null);
            return;
        }
        // Without a checker, the datasources of the main report and of each subreport are
        // reconnected; failures are only printed, never thrown.
        try {
            checkDatasources(engine);
            int subReportCount = engine.getSubReportCount();
            for (int i = 0; i < subReportCount; i++) {
                checkDatasources(engine.getSubReport(i));
            }
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
    }

    @Override // com.inet.report.PropertiesChecker
    public void checkHtmlPageProperties(Properties properties) throws ReportException {
        if (propertiesChecker != null) {
            propertiesChecker.checkHtmlPageProperties(properties);
        }
    }

    private URL findReportUrl(String report, String serverUrl) {
        // Lookups run in order: the name as a URL, a resource in the servlet context, the real
        // file path as a file: URL, and finally the global resolver with serverUrl; the first
        // non-null result wins.
        URL resolveUrl = UrlResolver.resolveUrl(null, report);
        if (resolveUrl != null) {
            return resolveUrl;
        }
        try {
            String path = "/" + report;
            // Any Throwable in this block is swallowed, so the global resolver below is still
            // tried.
            URL resource = getServletContext().getResource(path);
            if (resource == null) {
                String realPath = getServletContext().getRealPath(path);
                if (realPath != null) {
                    URL resolveUrl2 = UrlResolver.resolveUrl("file:", realPath);
                    if (resolveUrl2 != null) {
                        return resolveUrl2;
                    }
                }
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("Could not find Resource from '" + path + "'");
                }
            } else {
                URL resolveUrl3 = UrlResolver.resolveUrl(null, resource.toString());
                if (resolveUrl3 != null) {
                    return resolveUrl3;
                }
            }
        } catch (Throwable th) {
        }
        return ReportSettings.resolveReportURL(report, serverUrl);
    }

    private void resolveReportUrl(Properties properties, String path) {
        String serverUrl;
        boolean fromPath = false;
        String property = properties.getProperty("report");
        // Without a "report" property the request path is used as the report name, but a path
        // containing ".jsp" returns with nothing resolved.
        if (property == null) {
            if (path.toLowerCase().indexOf(".jsp") == -1) {
                fromPath = true;
                property = path;
                properties.setProperty("report", property);
            } else {
                return;
            }
        }
        URL url;
        // The URL map is shared by all requests, so both the read and the later write lock it.
        synchronized (ReportSettings.reportUrlMap) {
            url = (URL) ReportSettings.reportUrlMap.get(property);
        }
        try {
            if (url == null) {
                if (fromPath) {
                    URL resource = getServletContext().getResource(path);
                    url = resource;
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("looked in: " + path + " :" + resource);
                    }
                } else {
                    // Example: with path "/app/viewer" and report "sales.rpt", the server URL is
                    // passed on; with path "/" or a report starting with "/app/viewer", it is
                    // null.
                    if (path.length() != 1 && !property.startsWith(path)) {
                        serverUrl = properties.getProperty("http_server_port");
                    } else {
                        serverUrl = null;
                    }
                    url = findReportUrl(property, serverUrl);
                }
            }
        } catch (MalformedURLException e) {
        }
        if (url == null) {
            return;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("Found report URL " + property + " maps to:" + url);
        }
        synchronized (ReportSettings.reportUrlMap) {
            ReportSettings.reportUrlMap.put(property, url);
        }
        // The cache is keyed by the original report name, so a later request for the same name
        // skips the lookups; the property then carries the full URL.
        properties.put("report", url.toString());
    }

    @Override // javax.servlet.http.HttpServlet
    public void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        String method = httpServletRequest.getMethod();
        // These requests bypass statistics, property extraction and user setup completely.
        if (this.repositoryServlet != null && (method.equals("OPTIONS") || method.equals("PROPFIND") || httpServletRequest.getRequestURI().startsWith(httpServletRequest.getContextPath() + "/repository"))) {
            this.repositoryServlet.service(httpServletRequest, httpServletResponse);
            return;
        }
        StatisticsCollector.start();
        try {
            // ISO8859-1 is set for body and query; the cast to the Jetty request fails in other
            // containers, and the catch lets processing go on with the default query encoding.
            httpServletRequest.setCharacterEncoding("ISO8859-1");
            ((Request) httpServletRequest).setQueryEncoding("ISO8859-1");
        } catch (Throwable th) {
        }
        Properties extractProperties = ServletUtils.extractProperties(httpServletRequest);
        PropertiesNormalizer.normalize(extractProperties);
        try {
            // Key properties that fail to be added are only logged; the request still goes on.
            ReportKeyFactory.addKeyProperties(extractProperties, true);
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        String header = httpServletRequest.getHeader("Cookie");
        if (header != null && header.length() > 0) {
            extractProperties.put("cookie", header);
        }
        String property = extractProperties.getProperty("context");
        // Without a "context" parameter, the servlet path or path info is used.
        if (property == null || property.length() == 0) {
            property = resolveContextPath(httpServletRequest);
        }
        // Example: context "report" becomes "/report"; an empty context stays empty.
        if (property.length() > 0 && !property.startsWith("/")) {
            property = "/" + property;
        }
        String contextPath = ProxyHttpServletRequest.getContextPath(httpServletRequest);
        extractProperties.put("context", property);
        extractProperties.put("application_context", contextPath);
        // Example: "de-DE,de;q=0.9" gives locale "de-DE"; an explicit locale parameter always
        // wins.
        if (extractProperties.getProperty("locale", "").length() == 0 && httpServletRequest.getHeader("accept-language") != null) {
            String header2 = httpServletRequest.getHeader("accept-language");
            if (header2 != null) {
                extractProperties.put("locale", header2.split(",")[0]);
            }
        }
        RequestLocaleSetter.setLocale(httpServletRequest);
        try {
            // When user setup returns false, processing stops here; the finally block still clears
            // the user info.
            if (!WebUserInfoFactory.createWebUserInfo(httpServletRequest, httpServletResponse, new PropertiesUserSource(ReportSettings.configuration))) {
                return;
            }
            // A forwarded client address takes precedence over the socket's remote address and is
            // stored lower-cased under "clientadress".
            String header3 = httpServletRequest.getHeader("X-Forwarded-For");
            if (header3 == null) {
                header3 = httpServletRequest.getRemoteAddr();
            }
            String lowerCase = header3.toLowerCase();
            extractProperties.put("clientadress", lowerCase);
            afterPropertiesStoredHook(httpServletRequest, httpServletResponse, extractProperties);
            ReportSettings.logProperties(extractProperties, "after properties stored");
            // The first handler that accepts the properties handles the request and ends
            // processing; later handlers are not asked.
            int i = 0;
            while (true) {
                if (i >= ReportSettings.getRequestHandlers().size()) {
                    break;
                } else if (((RequestHandler) ReportSettings.getRequestHandlers().elementAt(i)).acceptsRequest(extractProperties)) {
                    ((RequestHandler) ReportSettings.getRequestHandlers().elementAt(i)).handleRequest(null, httpServletRequest, httpServletResponse, httpServletResponse.getOutputStream(), extractProperties);
                    return;
                } else {
                    i++;
                }
            }
            String property2 = extractProperties.getProperty("report");
            String resolveExportFormat = ReportSettings.resolveExportFormat(extractProperties);
            boolean equals = method.equals("PUT");
            // A report is processed for PUT, an explicit report, the formats rpt, jsp or xml, or
            // an "init" parameter; everything else gets the default page.
            if (equals || property2 != null || resolveExportFormat.equals("rpt") || resolveExportFormat.equals("jsp") || resolveExportFormat.equals("xml") || extractProperties.getProperty("init") != null) {
                // The client limit is enforced before any rendering; going over it throws into the
                // catch below, which sends the error page.
                registerClient(lowerCase);
                StatisticsCollector.record();
                boolean resolveContentType = ReportSettings.resolveContentType(extractProperties);
                // PUT defaults to the Java viewer and the page command unless the request sets
                // them.
                if (equals) {
                    if (extractProperties.get("viewer") == null) {
                        extractProperties.put("viewer", "java");
                    }
                    if (extractProperties.get("cmd") == null) {
                        extractProperties.put("cmd", "get_pg");
                    }
                    // getContentLength returns -1 when the length is unknown, so only an explicit
                    // zero length goes to the cache path; -1 is read as a serialized Engine.
                    if (httpServletRequest.getContentLength() == 0) {
                        handleCachedRequest(httpServletRequest, httpServletResponse, extractProperties);
                    } else {
                        handlePutRequest(httpServletRequest, httpServletResponse, extractProperties);
                    }
                } else {
                    String property3 = extractProperties.getProperty("password", null);
                    // When the content type resolves to direct output, the report is written;
                    // otherwise an HTML viewer page embedding the report URL is sent.
                    if (resolveContentType) {
                        doExecRequest(extractProperties, httpServletRequest, httpServletResponse);
                    } else {
                        if (property3 != null) {
                            // The password is encrypted with RDC.encrypt before it goes into the
                            // HTML page.
                            extractProperties.put("password", RDC.encrypt(property3));
                        }
                        doWriteHtmlPage(extractProperties, httpServletRequest, httpServletResponse);
                    }
                }
            } else {
                DefaultPageHandler.handle(this, httpServletRequest, httpServletResponse, extractProperties);
            }
        } catch (Exception e2) {
            BaseUtils.printStackTrace(e2);
            // Any failure in the handling above, including the client limit, is reported to the
            // client as an engine error page.
            ReportResponseWriter.sendEngineErrorPage(httpServletRequest, httpServletResponse, e2, httpServletResponse.getOutputStream(), extractProperties);
        } finally {
            // Clears the per-request user info on every exit, including the early returns above.
            WebUserInfoFactory.destroyWebUserInfo();
        }
    }

    private void handlePutRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Properties properties) throws IOException, ClassNotFoundException {
        ServletInputStream inputStream = httpServletRequest.getInputStream();
        // The filter accepts classes under java and com.inet and rejects every other class in the
        // stream.
        ObjectInputStream in = new ObjectInputStream(inputStream);
        in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.inet.**;!*"));
        Engine engine = (Engine) in.readObject();
        try {
            // Property keys such as "prompt3" parse to index 3 and set that prompt to the
            // property's value; keys without the prefix throw and are skipped.
            NumberFormat decimalFormat = new DecimalFormat("prompt###");
            for (Map.Entry entry : properties.entrySet()) {
                try {
                    engine.setPrompt((String) entry.getValue(), decimalFormat.parse((String) entry.getKey()).intValue());
                } catch (Exception e) {
                }
            }
            // Reconnects any datasource of the report and its subreports that lacks a valid
            // connection before executing.
            checkDatasources(engine);
            int subReportCount = engine.getSubReportCount();
            for (int i = 0; i < subReportCount; i++) {
                checkDatasources(engine.getSubReport(i));
            }
            engine.execute();
            Cache cache = Cache.getCache();
            // An entry already under this key is deleted first, so a repeated PUT replaces the
            // cached engine.
            ReportCacheKey createKey = cache.createKey(properties, this, httpServletRequest);
            cache.delete(createKey);
            cache.addEngine(engine, createKey);
            if (httpServletRequest.getHeader("getPageCount") != null) {
                // With the getPageCount header, only the page count is sent, as a response header,
                // after waiting on the cache; no report data is written.
                httpServletResponse.addHeader("pageCount", Integer.toString(cache.getPageCountAndWait(createKey, 600000)));
            } else {
                ReportResponseWriter.writeCachedReport(httpServletRequest, httpServletResponse, httpServletResponse.getOutputStream(), createKey, properties, this, httpServletRequest);
            }
        } catch (PromptRequestWarning e2) {
            // A prompt warning answers with the prompt description instead of an error status.
            httpServletResponse.getOutputStream().write(PromptResponseWriter.write(e2, properties));
        } catch (ReportException e3) {
            BaseUtils.error(e3);
            httpServletResponse.addHeader("inetErrorCode", Integer.toString(e3.getErrorCode()));
            httpServletResponse.addHeader("inetErrorMessage", e3.getMessage());
            httpServletResponse.sendError(500, "PUT request failed: " + e3.toString());
        } catch (Exception e4) {
            BaseUtils.error(e4);
            // Here the error code header carries the exception text, not a numeric code.
            httpServletResponse.addHeader("inetErrorCode", e4.toString());
            httpServletResponse.addHeader("inetErrorMessage", e4.getMessage());
            httpServletResponse.sendError(500, "PUT request failed: " + e4.toString());
        }
    }

    private void checkDatasources(Engine engine) throws Exception {
        DatabaseTables databaseTables = engine.dataContext.getDatabaseTables();
        int datasourceCount = databaseTables.getDatasourceCount();
        for (int i = 0; i < datasourceCount; i++) {
            Datasource datasource = databaseTables.getDatasource(i);
            // Only datasources that lack a valid connection are reconnected; the others are left
            // untouched.
            if (!datasource.hasValidConnection()) {
                DatasourceConnector.reconnect(datasource, engine.dataContext);
            }
        }
    }

    private void handleCachedRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Properties properties) throws IOException {
        Cache cache = Cache.getCache();
        try {
            ReportCacheKey createKey = cache.createKey(properties, this, httpServletRequest);
            // An absent key, or one the cache reports as not found, answers 404.
            if (cache.exists(createKey)) {
                // The "rfsh" command deletes cache entries by report name rather than by this key,
                // then answers 404.
                if ("rfsh".equals(properties.getProperty("cmd"))) {
                    cache.delete(properties.getProperty("report"));
                    httpServletResponse.sendError(404);
                } else if (httpServletRequest.getHeader("getPageCount") != null) {
                    // Same page-count-only reply as in handlePutRequest, here for an engine that
                    // is already cached.
                    httpServletResponse.addHeader("pageCount", Integer.toString(cache.getPageCountAndWait(createKey, 600000)));
                } else {
                    ReportResponseWriter.writeCachedReport(httpServletRequest, httpServletResponse, httpServletResponse.getOutputStream(), createKey, properties, this, httpServletRequest);
                }
            } else {
                httpServletResponse.sendError(404);
            }
        } catch (KeyNotFoundException e) {
            httpServletResponse.sendError(404);
        } catch (ReportException e2) {
            BaseUtils.error(e2);
            httpServletResponse.addHeader("inetErrorCode", Integer.toString(e2.getErrorCode()));
            httpServletResponse.addHeader("inetErrorMessage", e2.msg);
            httpServletResponse.sendError(500, "PUT request failed: " + e2.toString());
        } catch (Exception e3) {
            BaseUtils.error(e3);
            httpServletResponse.addHeader("inetErrorCode", e3.toString());
            httpServletResponse.addHeader("inetErrorMessage", e3.getMessage());
            httpServletResponse.sendError(500, "PUT request failed: " + e3.toString());
        }
    }

    private static String resolveContextPath(HttpServletRequest httpServletRequest) {
        String servletPath = httpServletRequest.getServletPath();
        // Example: empty servlet path and path info "reports/a" give "/reports/a"; if both are
        // missing, the result is "".
        if (servletPath == null || servletPath.length() == 0) {
            servletPath = httpServletRequest.getPathInfo();
        }
        if (servletPath == null) {
            servletPath = "";
        }
        if (servletPath.length() > 0 && servletPath.charAt(0) != '/') {
            servletPath = "/" + servletPath;
        }
        return servletPath;
    }
}
