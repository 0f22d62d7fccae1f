/*
 * An abstract servlet that is also a JSP page: the JSP lifecycle hooks call the servlet's own init
 * and destroy. doWriteHtmlPage prepares the request properties and then hands rendering to the
 * generated _jspService. Before that, a report name ending in ".jsp" is moved into "context", and
 * "report" is rebuilt from server port, application context, context path and the relevant
 * parameters. A configured properties checker may then adjust the properties.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.servlets.PropertiesCheckerConfig;
import com.inet.report.servlets.ReportPluginServlet;
import com.inet.report.servlets.ReportUrlResolver;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * This servlet can be used to generate a report in servlet enviroments.
 * <p>
 * see {@link ReportServlet} for more information.
 *
 */
@PublicApi
public abstract class ReportServletJSP extends ReportPluginServlet implements HttpJspPage {

    /** {@inheritDoc} */
    @Override
    public void init( ServletConfig cc ) throws ServletException {
        super.init( cc );
    }

    /** {@inheritDoc} */
    @Override
    public void jspInit() {
        try {
            // jspInit receives no config, so the one the container already stored is passed back
            // through init; a failure is only printed, not rethrown.
            init( getServletConfig() );
        } catch( ServletException localServletException ) {
            BaseUtils.printStackTrace( localServletException );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void jspDestroy() {
        super.destroy();
    }

    /** {@inheritDoc} */
    @Override
    public void doWriteHtmlPage( Properties props, HttpServletRequest req, HttpServletResponse resp )
            throws IOException, ServletException {
        resp.setContentType( "text/html" );
        // For JSP-based page viewers, the name of the JSP file must be recognized
        if( props.getProperty( "report", "" ).endsWith( ".jsp" ) ) {
            // The JSP name becomes the context path used below unless a context was already given,
            // e.g. "viewer.jsp" gives "/viewer.jsp".
            if( props.getProperty( "context" ) == null ) {
                props.put( "context", "/" + props.getProperty( "report" ) );
            }
            props.put( "report", "" );
        }
        // Computed before "report" is overwritten on the next line, so it sees the value set
        // above.
        String rpt = ReportServerSetup.getRelevantParams( props );
        // context (servlet name) as emulated directory-name
        props.put( "report", props.getProperty( "http_server_port" ) + props.getProperty( "application_context", "" ) + props.getProperty(
            "context", "/" ) + "?" + rpt );
        // Any checker failure, errors included, is logged and the page is still rendered with the
        // unchecked properties.
        try {
            PropertiesChecker checker = PropertiesCheckerConfig.propertiesChecker.get();
            if( checker != null ) {
                checker.checkHtmlPageProperties( props );
            }
        } catch( Throwable exception ) {
            BaseUtils.warning( "Could not check HTML properties:" );
            BaseUtils.printStackTrace( exception );
        }
        if( BaseUtils.canLog() ) {
            ReportUrlResolver.logProperties( props, "about to send html page" );
        }
        // Must be set before _jspService runs, since the page reads the properties from this
        // request attribute.
        req.setAttribute( "props", props );
        _jspService( req, resp );
    }

}
