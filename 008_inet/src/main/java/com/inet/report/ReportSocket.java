package com.inet.report;

import com.inet.report.i18n.Msg;
import com.inet.report.pool.ThreadPool2;
import com.inet.report.statistic.UsageStatistics;
import com.inet.report.util.PropertySanitizer;
import com.inet.report.util.ViewerResponder;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import org.mortbay.io.bio.SocketEndPoint;

/**
 * Helper class to access the report server over a socket.
 * <br> The user has to specify the buffers/streams where the report will be read from
 * and the output will be sent to.
 */
public class ReportSocket {

  private InputStream inputStream = null;

  private OutputStream outputStream = null;

  private Socket socket = null;

  static ThreadPool2 threadPool = new ThreadPool2( "ReportThreadPool" );

  private Properties properties = null;

  private SocketEndPoint endPoint;

  private ReportServer connector;

  /**
   * ReportSocket which reads the report from the given socket and writes the result
   * into the socket's output.
   * @param socket Report Socket
   */
  public ReportSocket( Socket socket ) {
    this.socket = socket;
    this.properties = new Properties();
    ReportConfig.reloadConfiguration();
    connector = ReportServer.getInstance();
    endPoint = connector.createEndPoint( socket );

    try {
      outputStream = new BufferedOutputStream( socket.getOutputStream(), 3000 );
      inputStream = socket.getInputStream();
    } catch( Exception ex ) {
      if( outputStream != null ) {
        BaseUtils.printWarning( ex );
        ViewerResponder.sendErrorPage( null, ex, outputStream, properties );
      }
    }
  }

  /**
   * Does not set the inputstream !!!
   */
  ReportSocket( Properties properties ) {
    this.properties = properties;
    ReportConfig.reloadConfiguration();
  }

  /**
   * Registers the end point of this socket with the connector.
   */
  public void execute() {
    connector.registerEndPoint( endPoint );
  }

  /**
   * Set the input stream of the report
   * @param input
   */
  public void setInputStream( InputStream input ) {
    this.inputStream = input;
    if( endPoint != null ) {
      endPoint.setInputStream( inputStream );
    }
  }

  /**
   * Set the output stream of this Report
   * @param output OutputStream
   */
  public void setOutputStream( OutputStream output ) {
    this.outputStream = output;
    if( endPoint != null ) {
      endPoint.setOutputStream( outputStream );
    }
  }

  /**
   * Sets the PropertiesChecker that checks the properties before a report is executed.
   * @param checker PropertiesChecker
   */
  public void setPropertiesChecker( PropertiesChecker checker ) {
    ReportConfig.propertiesChecker = checker;
    if( connector != null ) {
      connector.setPropertiesChecker( checker );
    }
  }

  void writeHtmlPage( Object obj, String context ) throws Exception {
    UsageStatistics.recordReport();

    PropertySanitizer.removeEmptyCredentials( properties );

    boolean exportable = ReportConfig.setExportContentType( properties );

    // check license
    if( ColumnNames.getAllowedHosts() != null && obj == null ) {
      String host = socket.getInetAddress().getHostAddress().toLowerCase();
      if( !ColumnNames.getAllowedHosts().containsKey( host ) ) {
        ColumnNames.getAllowedHosts().put( host, host );
      }
      if( ColumnNames.getAllowedHosts().size() > ColumnNames.getClientLimit() ) {
        ColumnNames.getAllowedHosts().remove( host );
        Object[] args = { ColumnNames.getLicenseDescription() };
        String message = Engine.sharedMessages.getMsg( "MaxClients", args );
        int errorCode = Msg.getMsgNumber( "MaxClients" );
        ViewerResponder.sendErrorPage( null, new ReportException( message, errorCode ), outputStream, properties );
        return;
      }
    }
    // If the request has password information we encrypt it.
    String password = properties.getProperty( "password", null );
    if( exportable ) {
      ReportConfig.resolveReportUrlMapping( properties );
      ViewerResponder.handleRequest( obj, outputStream, properties, ReportConfig.propertiesChecker, null );
    } else {
      if( outputStream == null ) {
        if( BaseUtils.isDebug() )
          BaseUtils.debug( "writeHtmlPage cancled (out is null)" );
        return;
      }
      if( password != null ) {
        properties.put( "password", RDC.encrypt( password ) );
      }

      String params = ReportConfig.getRelevantParams( properties );
      properties.put( "queryStr", params );
      String report = properties.getProperty( "http_server_port" ) + context + "?"
          + properties.getProperty( "queryStr" );
      properties.put( "report", report );
      properties.put( "content", "text/html; charset=UTF-8" );

      try {
        if( ReportConfig.propertiesChecker != null ) {
          ReportConfig.propertiesChecker.checkHtmlPageProperties( properties );
        }
      } catch( Throwable ex ) {
        BaseUtils.warning( "Could not execute checkHTMLPageProperties" );
        BaseUtils.printWarning( ex );
      }
      BaseUtils.printProperties( properties );
      BaseUtils.info( "End of props after checkHtmlPageProperties and before writeHtmlPage" );
      ViewerResponder.writeViewerPage( obj, outputStream, properties );
    }
  }
}
