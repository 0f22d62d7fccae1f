package com.inet.report;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * Superclass for report servlets that are JSP pages.
 *
 *
 */
public abstract class ReportServletJSP extends ReportServlet implements HttpJspPage {

  /**
   * Initializes the servlet.
   * 
   * @param config see super class
   * @throws ServletException see super class
   */
  @Override
  public void init( ServletConfig config ) throws ServletException
  {
    super.init( config );
  }

  /**
   * See: javax.servlet.jsp.HttpJspPage
   */
  @Override
  public void jspInit()
  {
    try {
      init( getServletConfig() );
    } catch( ServletException e ) {
      BaseUtils.printStackTrace( e );
    }
  }

  /**
   * See: javax.servlet.jsp.HttpJspPage
   */
  @Override
  public void jspDestroy()
  {
    super.destroy();
  }

  /**
   * Writes the HTML page by calling the JSP service method.
   * 
   * @param params contains all parameters for the request
   * @param req the servlet request
   * @param res the servlet response
   * @throws IOException if an IO exception occurs
   * @throws ServletException if an servlet exception occurs
   */
  @Override
  public void doWriteHtmlPage( Properties params, HttpServletRequest req, HttpServletResponse res ) throws IOException, ServletException
  {
    res.setContentType( "text/html" );
    if( params.getProperty( "report", "" ).endsWith( ".jsp" ) ) {
      if( params.getProperty( "context" ) == null ) {
        params.put( "context", '/' + params.getProperty( "report" ) );
      }
      params.put( "report", "" );
    }
    String url = Utils.getParams( params );
    params.put( "report", params.getProperty( "http_server_port" ) + params.getProperty( "application_context", "" ) + params.getProperty( "context", "/" ) + "?" + url );
    try {
      checkHtmlPageProperties( params );
    } catch( Throwable th ) {
      BaseUtils.warning( "Could not check HTML properties:" );
      BaseUtils.printStackTrace( th );
    }
    if( BaseUtils.canLog() ) {
      Utils.listProperties( params, "about to send html page" );
    }
    req.setAttribute( "props", params );
    _jspService( req, res );
  }
}
