package com.inet.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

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

	protected OutputStream out;

    String line;
    
    /**
     * Properties for configuration
     */
    public Properties props = new Properties();

    private String scheme;
    private String serverName;
    private String serverPort;
    private String host;
    private String servletPath;
    private String contextPath = null;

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

        if (!bd.aX)
            bd.C();
    }

    /**
     * Destroy servlet.
     */
    public void destroy()
    {
        bd.i();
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
        ReportKeyFactory.a(props);

        String qs = null;
        if (props.getProperty("init", "").startsWith("htm"))
        {
            qs = props.getProperty("http_server_port") +
                contextPath + servletPath +
                "?" + ReportKeyFactory.getRelevantParamsNoSort(props);
        }
        resolveReportParam(props);

                
        try
        {
        	checkProperties(props, request);
        }
        catch (ReportException e)
        {
        	throw e;
        }
        catch (Throwable t)
        {
        	bd.j("Could not check properties:");
        	bd.d(t);
        }
        
        
        out = r.getOutputStream();
        bd.a((Map) props);

        bd.k("about to exec request with line: " + line);

        if (props.getProperty("init", "").startsWith("htm"))
        {
            props.put("export_fmt", "htm" + qs + "&page=");
        }

        bd.a(r, out, props, this, request);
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
        ReportKeyFactory.a(rp);

        props.put("usenativefonts", props.getProperty("usenativefonts",
                          bd.bF.getProperty("usenativefonts", "true")
                      ));

        resolveReportParam(rp);
        bd.a(props, bd.g(props), servletPath);
        
        try
        {
        	checkHtmlPageProperties(props);
        }
        catch (Throwable t)
        {
        	bd.j("Could not check HTML properties:");
        	bd.d(t);
        }
        
        bd.k("about to send html page with line: " + line);

        bd.a(r, out, props, null);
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
        props.clear();

        if (props.getProperty("locale", "").length() == 0 &&
            request.getHeader("accept-language") != null)
        {
            props.put("locale", request.getHeader("accept-language"));
        }

        try
        {
            ReportServlet.b(request);

            boolean ok = false;

            try
            {
                bd.k("service method " + request.getMethod());

                // 1. get properties from servlet parameters
                for (Enumeration en = request.getParameterNames(); en.hasMoreElements(); )
                {
                    String key = (String)en.nextElement();
                    String val = request.getParameter(key);

                    if (val == null) continue;

                    key = key.toLowerCase();
                    val = ReportKeyFactory.b(val);
                    props.put(key, val);
                    ok = true;
                }
            }
            catch (Throwable t)
            {
                bd.d(t);
            }

            if (bd.r())
            {
                bd.a((Map) props);
                bd.k("End of properties before merging with getline.");
            }

            line = request.getQueryString();
            if (line == null && !ok)
            {
                line = request.getPathInfo();
                if (line != null && line.length() <= 0)
                    line = null;
            }
            bd.k("getline is: " + line);

            // decode getline into properties.
            if (line != null)
            {
                bd.b(line, props, false);
                for (Enumeration en = props.keys(); en.hasMoreElements(); )
                {
                    String key = (String) en.nextElement();
                    String val = (String) props.get(key);
                    try
                    {
                        val = ReportKeyFactory.c(val);
                        props.put(key, val);
                    }
                    catch (Exception e)
                    {
                        bd.j("error decoding val:" + val + " for key " + key);
                        bd.d(e);
                    }
                }
            }

            try
            {
                com.inet.report.zw.m sber =
                    com.inet.report.zw.m.c();
                sber.a(scheme).a(host);
                bd.b(props, sber.toString());
            }
            catch (Throwable t)
            {
                bd.c(t);
                com.inet.report.zw.m sber =
                    com.inet.report.zw.m.c();
                sber.a(scheme).a(serverName).a(':').a(serverPort);
                bd.b(props, serverPort);
            }

            String s = null;
            if (props.getProperty("init", "").length() > 0)
            {
                bd.d(props);
                s = "java";
            }
            else
            {
                s = props.getProperty("viewer");
                props.put("content", "application/crystalclear");
            }

            bd.c(props);

            if (s != null && s.equals("java"))
                doExecRequest(props, request, r);
            else
                doWriteHtmlPage(props, request, r);
        }
        catch (Throwable t)
        {
            bd.a(r, t, out, props);
        }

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
        URL tmp2 = bd.c(null, rep);
        if (tmp2 != null)
            return tmp2;

        try
        {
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
                    if (!bd.u())
                        return tmp;
                    bd.c((Object) ("Could not open: " + tmp));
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
                }
            }
        }
        catch (Throwable t)
        {
            // resource lookup failures are ignored
        }

        bd.c("file://", rep);

        String name = scheme + host + ":" + serverPort;
        bd.c(name, rep);

        name = scheme + serverName + ":" + serverPort;
        tmp2 = bd.c(name, rep);
        return tmp2;
    }

    void resolveReportParam(Properties props)
    {
        String rep = props.getProperty("report");

        if (rep == null) return;

        // See if mapping exists between the specified report name
        // and report stream.
        URL tmp2 = (URL)bd.M.c(rep);
        if (tmp2 != null && bd.u())
        {
            bd.c((Object) ("Found report URL " + rep + " maps to:" + tmp2));
        }

        // Search for the report in various places
        if (tmp2 == null)
            tmp2 = findReportUrl(rep);

        if (tmp2 == null)
            return;

        bd.M.a(rep, tmp2);
        props.put("report", tmp2.toString());
    }
}
