package com.inet.report.servlets;

import com.inet.http.PluginServlet;
import com.inet.report.util.ServletUtils;
import com.inet.report.util.StartPageHandler;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Report servlet that displays a report within a defined path.
 * <p>
 * The report is taken from the servlet path and the path info of the request.
 */
public class ReportPathServlet extends HttpServlet implements PluginServlet {

    @Nonnull
    private final String pathSpec;

    /**
     * Creates a servlet that handles the given sub-path of the servlet-path of the entire webapplication.
     * <p>
     * For example <code>/folder/report.rpt</code> can be handled by setting <code>retrieveReportName</code> to
     * <code>/folder</code> and the servlet-path of the whole webapplication is <code>/</code>.
     *
     * @param retrieveReportName This indicates which part of the servlet-path indicates the report to show.
     */
    public ReportPathServlet( @Nonnull String retrieveReportName ) {
        pathSpec = retrieveReportName;
    }

    @Override
    @Nonnull
    public String getPathSpec() {
        return pathSpec;
    }

    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        // read configuration from web.xml
        ServletUtils.loadConfigurationFromWebXml( config );
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException {
        Properties properties = ServletUtils.getAllParameters( request );
        ServletUtils.setContextProperties( request, properties );
        String reportPath = request.getPathInfo(); // the path after the path of the servlet
        if( reportPath == null ) {
            // servlet-path matched exactly the spec.
            reportPath = "/";
        }
        properties.put( "report", (request.getServletPath() + reportPath).substring( 1 ) );
        StartPageHandler.serveReportResource( this, request, response, properties );
    }
}
