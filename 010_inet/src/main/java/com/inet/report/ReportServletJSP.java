package com.inet.report;

import com.inet.annotations.PublicApi;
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
 * An implementation using a JSP template to show the report to the user.
 * <p>
 * To use this servlet, derive from this servlet and implement the JSP service method.
 *
 */
@PublicApi
public abstract class ReportServletJSP extends ReportPluginServlet implements HttpJspPage {

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void jspInit() {
        try {
            // jspInit cannot throw a checked exception, so a failed init is only printed.
            init( getServletConfig() );
        } catch( ServletException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void jspDestroy() {
        super.destroy();
    }

    /**
     * Maps the writing of the HTML page to the JSP template. {@inheritDoc}
     */
    @Override
    public void doWriteHtmlPage( final Properties props, HttpServletRequest request, HttpServletResponse response )
            throws IOException, ServletException {
        response.setContentType( "text/html" );
        // A report value naming a JSP is moved to context, unless context is already set, and
        // cleared, so the page itself is not treated as a report.
        if( props.getProperty( "report", "" ).endsWith( ".jsp" ) ) {
            if( props.getProperty( "context" ) == null ) {
                props.put( "context", "/" + props.getProperty( "report" ) );
            }
            props.put( "report", "" );
        }

        // set the "report" property to the URL of the JSP page with the relevant parameters
        String s = ReportStartup.getRelevantParams(props);
        // The three properties are joined as they are, then '?' and the parameters computed above,
        // after report was cleared.
        props.put("report",
            props.getProperty("http_server_port") + props.getProperty("application_context", "") + props.getProperty("context", "/") + "?" + s);

        try{
            checkHtmlPageProperties( props );
        } catch( ReportException e ) {
            BaseUtils.warning( "Could not check HTML properties:" );
            BaseUtils.printStackTrace( e );
            throw new ServletException( e );
        }

        if( BaseUtils.isDebug() ) {
            ReportUrlResolver.logProperties( props, "about to send html page" );
        }
        // The JSP template reads the properties from the request attribute "props".
        request.setAttribute( "props", props );
        _jspService( request, response );
    }

}
