package com.inet.report;

import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * This class is an extension of ReportServlet and it is used only in JSP page.
 * Its only role is to override {@link #doWriteHtmlPage}, where some specific JSP
 * initializations are done (regarding what report to be shown).
 */
public abstract class ReportServletJSP extends ReportServlet implements HttpJspPage {


  public void init( ServletConfig config ) throws ServletException {
    super.init( config );
  }

  public void jspInit() {
    try {
      init( getServletConfig() );
    } catch( ServletException ex ) {
      BaseUtils.printWarning( ex );
    }
  }

  public void jspDestroy() {
    super.destroy();
  }

  public void doWriteHtmlPage( Properties props, HttpServletRequest request,
      HttpServletResponse response ) throws Exception {
    // write the generated html (from external jsp script) to output stream
    response.setContentType( "text/html" );
    if( props.getProperty( "report", "" ).endsWith( ".jsp" ) ) {
      if( props.getProperty( "context" ) == null ) {
        props.put( "context", "/" + props.getProperty( "report" ) );
      }
      props.put( "report", "" ); // it is not a report
    }
    String queryString = ReportConfig.getRelevantParams( props );
    props.put( "report",
        props.getProperty( "http_server_port" )
        + props.getProperty( "application_context", "" )
        + props.getProperty( "context", "/" )
        + "?" + queryString );
    try {
      checkHtmlPageProperties( props );
    } catch( Throwable ex ) {
      BaseUtils.warning( "Could not check HTML properties:" );
      BaseUtils.printWarning( ex );
    }
    if( BaseUtils.isVerbose() ) {
      ReportConfig.logProperties( props, "about to send html page" );
    }
    request.setAttribute( "props", props );
    _jspService( request, response );
  }


}
