/*
 * Handles report requests in a servlet. service() first records the request's scheme, host, server
 * name, port and paths in fields. It then rebuilds the shared props from the request parameters
 * and the query string or path info, and hands off either to doExecRequest, which runs the report
 * through WebUtils.execRequestCache, or to doWriteHtmlPage, which sends a viewer page through
 * WebUtils.writeHtmlPage. Both call resolveReportParam, which turns a report name into a URL from
 * the Utils.REPORT_MAP cache or the search in findReportUrl, and property-check hooks that do
 * nothing here so that subclasses can override them. Per-request state lives in instance fields,
 * so the class implements SingleThreadModel, and servletContext is set in init and shared
 * statically.
 */
package com.inet.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import com.inet.report.util.ParserUtils;
import com.inet.report.util.PropertyUtils;
import com.inet.report.util.WebUtils;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServletVersion1
    extends HttpServlet implements PropertiesChecker, SingleThreadModel
{   
	private static final long serialVersionUID = -8823211458700069324L;

	/**
	 * Output stream of the current response; service resets it to null before each request, so its
	 * error handler can tell whether a stream was already taken.
	 */
	protected OutputStream out;

    /**
     * Raw query string of the current request, or its path info when there is neither a query
     * string nor any parameter; after parsing it is only logged.
     */
    String line;
    
    /**
     * Properties for configuration
     */
    public Properties props = new Properties();

    /**
     * Filled at the start of service and read by findReportUrl to build server base URLs, so these
     * fields describe only the request being handled.
     */
    private String scheme;
    private String serverName;
    private String serverPort;
    private String host;
    private String servletPath;
    /**
     * Set to an empty string rather than null once service has run, because it is concatenated
     * into URLs.
     */
    private String contextPath = null;

    /**
     * Static, so the context from the latest init is shared by all instances; findReportUrl needs
     * it to be set.
     */
    protected static ServletContext servletContext;

    /**
    Initialize the servlet and sets servletContext.
    @param config ServletConfig for Servlet initialization.
    @exception ServletException If something fails
    */
    public void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);
        servletContext = getServletConfig().getServletContext();

        // Paired with Utils.shutdownClearReports in destroy.
        Utils.initClearReports();
    }

    /**
     * Destroy servlet.
     */
    public void destroy()
    {
        Utils.shutdownClearReports();
    }



    /**
     * Execute a report
     * @param props Properties of setup
     * @param request Servlet request
     * @param r Servlet response
     * @throws Throwable
     */
    public void doExecRequest(Properties props,
                 HttpServletRequest request, HttpServletResponse r)
        throws Throwable
    {
        PropertyUtils.checkForDisabledUrlParameters(props);

        String qs = null;
        // qs is built before resolveReportParam rewrites report into a resolved URL, so it carries
        // the report as the client named it; it is used below for export_fmt.
        if (props.getProperty("init", "").startsWith("htm"))
        {
            qs = props.getProperty("http_server_port") +
                contextPath + servletPath +
                "?" + ReportKeyFactory.getRelevantParamsNoSort(props);
        }
        resolveReportParam(props);

                
        try
        {
        	// A ReportException from the check hook aborts the request and reaches the error page
        	// in service, while any other failure is only logged and the request goes on.
        	checkProperties(props, request);
        }
        catch (ReportException e)
        {
        	throw e;
        }
        catch (Throwable t)
        {
        	BaseUtils.warning("Could not check properties:");
        	BaseUtils.printStackTrace(t);
        }
        
        
        // The response stream is taken only after the checks, so a rejected request leaves out
        // null and the error page opens the stream itself.
        out = r.getOutputStream();
        Utils.listProperties(props, "doExecRequest");

        BaseUtils.info("about to exec request with line: " + line);

        if (props.getProperty("init", "").startsWith("htm"))
        {
            // export_fmt becomes "htm" followed by the servlet URL held in qs and then "&page=".
            props.put("export_fmt", "htm" + qs + "&page=");
        }

        WebUtils.execRequestCache(request, r, out, props, this);
    }


    /**
     * Create a Viewer HTML page
     * @param props
     * @param request
     * @param r
     * @throws Throwable
     */
    public void doWriteHtmlPage(Properties props,
                 HttpServletRequest request, HttpServletResponse r)
        throws Throwable
    {
        out = r.getOutputStream();
        r.setContentType("text/html");
        Properties rp = (Properties)props.clone();
        PropertyUtils.checkForDisabledUrlParameters(rp);

        // A usenativefonts value from the request is kept; otherwise Utils.isUseNativeFonts() is
        // stored as a string.
        props.put("usenativefonts", props.getProperty("usenativefonts",
                          String.valueOf(Utils.isUseNativeFonts())
                      ));

        resolveReportParam(rp);
        // report is replaced by a URL back to this servlet, made from http_server_port, the
        // context and servlet paths, and the parameters from Utils.getParams(props).
        props.put("report", props.getProperty("http_server_port") + contextPath + servletPath + "?" + Utils.getParams(props));
        
        try
        {
        	// Unlike doExecRequest, any failure of this check is only logged, and the page is
        	// still sent.
        	checkHtmlPageProperties(props);
        }
        catch (Throwable t)
        {
        	BaseUtils.warning("Could not check HTML properties:");
        	BaseUtils.printStackTrace(t);
        }
        
        BaseUtils.info("about to send html page with line: " + line);

        WebUtils.writeHtmlPage(request, r, out, props);
    }


    /**
    Servicing the Servlet.
    */
    public void service(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse r)
        throws javax.servlet.ServletException, java.io.IOException
    {
        scheme = "http://";
        try
        {
            scheme = request.getScheme() + "://";
        }
        catch (Throwable t)
        {
            // To avoid compiler problems on old servlet API
        }

        serverName = request.getServerName();
        if (serverName != null)
            serverName = serverName.trim();

        // The Host header is preferred to getServerName, which is used only when the header is
        // absent.
        host = request.getHeader("HOST");
        if (host == null)
            host = serverName;
        if (host != null)
            host = host.trim();

        servletPath = request.getServletPath();
        if (servletPath != null) servletPath = servletPath.trim();

        try
        {
            contextPath = request.getContextPath();
        }
        catch (Throwable t)
        {
            // getContextPath may be missing in older servlet APIs
        }
        if (contextPath != null)
        {
            contextPath = contextPath.trim();
        }
        else
        {
            contextPath = "";
        }

        serverPort = String.valueOf(request.getServerPort());
        // props is one shared object cleared on every request, so values from an earlier request
        // do not carry over; this relies on SingleThreadModel keeping service calls on this
        // instance from overlapping.
        props.clear();
        out = null;

        // props was just cleared, so in effect only the Accept-Language header is tested, and a
        // locale request parameter read below replaces this value.
        if (props.getProperty("locale", "").length() == 0 &&
            request.getHeader("accept-language") != null)
        {
            props.put("locale", request.getHeader("accept-language"));
        }

        try
        {
            // Runs before any parameter is read; an exception here skips all processing and goes
            // to the error page.
            ReportServlet.maxClientCheck(request.getRemoteAddr().toLowerCase());

            boolean ok = false;

            try
            {
                BaseUtils.info("service method " + request.getMethod());

                // 1. get properties from servlet parameters
                for (Enumeration en = request.getParameterNames(); en.hasMoreElements(); )
                {
                    String key = (String)en.nextElement();
                    String val = request.getParameter(key);

                    // Parameters without a value are skipped, and keys are lowercased so later
                    // lookups such as init and viewer match any case; ok records that at least one
                    // parameter was read.
                    if (val == null) continue;

                    key = key.toLowerCase();
                    val = ReportKeyFactory.decode(val);
                    props.put(key, val);
                    ok = true;
                }
            }
            catch (Throwable t)
            {
                BaseUtils.printStackTrace(t);
            }

            if (BaseUtils.isInfo())
            {
                Utils.listProperties(props, "service");
                BaseUtils.info("End of properties before merging with getline.");
            }

            // Path info is a fallback only when there is no query string and no parameter, and an
            // empty path info counts as none.
            line = request.getQueryString();
            if (line == null && !ok)
            {
                line = request.getPathInfo();
                if (line != null && line.length() <= 0)
                    line = null;
            }
            BaseUtils.info("getline is: " + line);

            // decode getline into properties.
            if (line != null)
            {
                // After Utils.saveParams merges the line, every value in props is decoded again,
                // including values already decoded from parameters; a value that fails to decode
                // is logged and kept unchanged.
                Utils.saveParams(line, props, false);
                for (Enumeration en = props.keys(); en.hasMoreElements(); )
                {
                    String key = (String) en.nextElement();
                    String val = (String) props.get(key);
                    try
                    {
                        val = ReportKeyFactory.decode(val);
                        props.put(key, val);
                    }
                    catch (Exception e)
                    {
                        BaseUtils.warning("error decoding val:" + val + " for key " + key);
                        BaseUtils.printStackTrace(e);
                    }
                }
            }

            try
            {
                // Holds the scheme followed directly by the Host value, with no path; both
                // handlers prefix it to the context and servlet paths.
                StringBuilder sber =
                    new StringBuilder();
                sber.append(scheme).append(host);
                props.put("http_server_port", sber.toString());
            }
            catch (Throwable t)
            {
                BaseUtils.debug(t);
                StringBuilder sber =
                    new StringBuilder();
                sber.append(scheme).append(serverName).append(':').append(serverPort);
                props.put("http_server_port", serverPort);
            }

            String s = null;
            // A non-empty init selects report execution after Utils.decodeContentTypeAndFormat;
            // without init, only a viewer value of "java" executes, and any other value, or none,
            // writes the HTML page, with content set to application/crystalclear.
            if (props.getProperty("init", "").length() > 0)
            {
                Utils.decodeContentTypeAndFormat(props);
                s = "java";
            }
            else
            {
                s = props.getProperty("viewer");
                props.put("content", "application/crystalclear");
            }

            Utils.listProperties(props, "before request");

            if (s != null && s.equals("java"))
                doExecRequest(props, request, r);
            else
                doWriteHtmlPage(props, request, r);
        }
        catch (Throwable t)
        {
            // The error page uses the stream already taken for this response if there is one, and
            // otherwise gets the response's output stream.
            WebUtils.sendEngineErrorPage(request, r, t, out != null ? out : r.getOutputStream(), props);
        }

        // HttpServlet.service then dispatches by HTTP method; doGet and doPost are empty, so GET
        // and POST add nothing after the work above.
        super.service(request, r);
    }


    /**
     * Intentionally empty; requests are handled in service.
     */
    public void doGet(HttpServletRequest arg0, HttpServletResponse arg1)
    throws ServletException, IOException
    {
    }

    /**
     * Intentionally empty; requests are handled in service.
     */
    public void doPost(HttpServletRequest arg0, HttpServletResponse arg1)
    throws ServletException, IOException
    {
    }

    /**
     * Default hook, called through the request-aware overload below from doExecRequest; an
     * override can reject the request by throwing ReportException.
     */
    public void checkProperties(Properties props) throws ReportException
    {
        // nothing to check by default
    }

    
    /**
     * Check report properties that may give security risks
     */


    public void checkProperties(Properties props, Object request) throws ReportException
    {
    	// Check properties
        checkProperties(props);
    }

/**
     * Check report properties that may give security risks
     */
    public void checkProperties(Engine eng, Properties props) throws ReportException
    {
    	// nothing to check by default
    }
    
    
    /**
     * Check properties from engine (e.g. setData)
     */
    public void checkProperties(Engine eng, Properties props, Object request) throws ReportException
    {
    	// Check properties
        checkProperties(eng, props);
    }
    
    
    /**
     * Check properties when HTML is returned
     */
    public void checkHtmlPageProperties(Properties props)
    {
        // nothing to check by default
    }


    URL findReportUrl(String rep)
    {
        URL tmp2 = ParserUtils.tryResource(null, rep);
        if (tmp2 != null)
            return tmp2;

        try
        {
            // A context resource counts only if its stream opens, and that stream is closed at
            // once; any exception from the lookup, such as MalformedURLException for a path not
            // starting with "/", just moves on to the next place.
            URL tmp = servletContext.getResource(rep);
            if (tmp != null)
            {
                // Check if URL is okey

                InputStream fis = null;
                try
                {
                    fis = tmp.openStream();
                }
                catch (Throwable th)
                {
                }
                if (fis == null)
                {
                    if (BaseUtils.isDebug())
                        BaseUtils.debug((Object) ("Could not open: " + tmp));
                }
                else
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                    }
                    return tmp;
                }
            }
        }
        catch (Throwable t)
        {
            // resource lookup failures are ignored
        }

        tmp2 = ParserUtils.tryResource("file://", rep);
        if (tmp2 != null)
            return tmp2;

        // These bases come from the scheme, host, server name and port fields set by service, so
        // they reflect the request being served.
        String name = scheme + host + ":" + serverPort;
        tmp2 = ParserUtils.tryResource(name, rep);
        if (tmp2 != null)
            return tmp2;

        name = scheme + serverName + ":" + serverPort;
        tmp2 = ParserUtils.tryResource(name, rep);
        return tmp2;
    }

    void resolveReportParam(Properties props)
    {
        // Leaves props unchanged when report is absent or no URL can be found.
        String rep = props.getProperty("report");

        if (rep == null) return;

        // See if mapping exists between the specified report name
        // and report stream.
        URL tmp2 = Utils.REPORT_MAP.get(rep);
        if (tmp2 != null && BaseUtils.isDebug())
        {
            BaseUtils.debug((Object) ("Found report URL " + rep + " maps to:" + tmp2));
        }

        // Search for the report in various places
        if (tmp2 == null)
            tmp2 = findReportUrl(rep);

        if (tmp2 == null)
            return;

        // The URL is cached under the report name as given, so later requests for that name skip
        // the search, and report is replaced by the URL string.
        Utils.REPORT_MAP.put(rep, tmp2);
        props.put("report", tmp2.toString());
    }
}
