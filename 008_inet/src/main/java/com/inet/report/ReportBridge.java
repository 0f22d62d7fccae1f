package com.inet.report;

import com.inet.report.util.PdfBuffer;
import com.inet.report.util.ViewerResponder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The ReportBridge class is the main interface between the report engine and
 * applications using the engine. <P> Use it in to following way: <UL> <LI>
 * Create a Properties object you want to pass to the engine. Set engine
 * parameters with this properties object. </LI> <LI> Construct the bridge
 * object by passing the parameters in the constructor</LI> <LI> Get the engine
 * using the getEngine Method </LI> <LI> Do your data manipulation on the
 * engine object </LI> <LI> Load the resulting report data into the report
 * bridge using the execute method </LI> <LI> Use the getResponseData method
 * to obtain the report output. </LI> </UL>
 */
public class ReportBridge {

  /**
   * Object to delegate method calls to.
   */
  private ReportSource delegate = null;

  /**
   * Returns a new empty Properties object.
   */
  public static Properties ParameterContainer() {
    return new Properties();
  }

  /**
   * Returns a new empty Vector.
   */
  public static Vector ParameterList() {
    return new Vector();
  }

  /**
   * Runs a request with the given properties and returns the response data,
   * or an error page if the request failed.
   */
  public static byte[] RequestContext( Properties p ) {
    try {
      try {
        ReportKeyFactory.prepareProperties( p, true );
      } catch( Exception e1 ) {
        BaseUtils.printStackTrace( e1 );
      }

      if( BaseUtils.isDebug() ) {
        ReportConfig.logProperties( p, "in RequestContext" );
      }

      // keys starting with "&" are stored without that prefix
      Enumeration namesEnum = p.keys();
      while( namesEnum.hasMoreElements() ) {
        String oldKey = (String)namesEnum.nextElement();
        if( oldKey.startsWith( "&" ) && oldKey.length() > 1 ) {
          Object value = p.get( oldKey );
          p.remove( oldKey );
          p.put( oldKey.substring( 1 ), value );
        }
      }

      ReportSocket engineSocket = new ReportSocket( p );
      PdfBuffer out = new PdfBuffer();
      engineSocket.setOutputStream( out );
      String context = p.getProperty( "context" );
      engineSocket.handleRequest( Boolean.TRUE, context );
      return out.getBytes();

    } catch( Throwable e ) {
      BaseUtils.printStackTrace( e );
      PdfBuffer out = new PdfBuffer();
      ViewerResponder.sendErrorPage( Boolean.TRUE, e, out, p );
      return out.getBytes();
    }

  }

  /**
   * Constructs a report bridge object. The properties object has to be set.
   *
   * @param properties the properties used by the report engine.
   */
  public ReportBridge( Properties properties ) {
    delegate = new PropertiesEngineSource( properties );

  }

  /**
   * Constructs a report bridge with empty properties.
   *
   */
  public ReportBridge() {
    this( new Properties() );
  }

  /**
   * Constructs a report bridge for using an engine running remotely. <p>
   *
   * Connect to the host using the specified port.
   *
   * @param properties the properties needed to connect.
   * @param port       the port to connect.
   */
  public ReportBridge( Properties properties, int port ) {
    this( properties, null, port );
  }

  /**
   * Constructs a report bridge for using an engine running remotely.
   *
   * @param properties the properties needed to connect.
   * @param host host to connect.
   * @param port port to connect.
   */
  public ReportBridge( Properties properties, String host, int port ) {
    delegate = new ReportSocketBridge( properties, host, port );
  }

  /**
   * Get the attached Engine.
   *
   * @return the engine which is running the report.
   * @throws IOException
   * @throws ReportException
   */
  public Engine getEngine() throws IOException, ReportException {
    return delegate.openEngine();
  }

  /**
   * Run the report in this ReportBridge and generate the response data.
   *
   * @throws IOException
   * @throws ReportException
   */
  public void execute() throws IOException, ReportException {
    delegate.load();
  }

  /**
   * @return a reference to the report engines response data.
   */
  public byte[] getResponseData() {
    return delegate.getBytes2();
  }

  /**
   * Dispose this report bridge.
   * @throws IOException
   */
  public void dispose() throws IOException {
    delegate.close();
  }

  /**
   * Write a debug message if debug logging is enabled.
   *
   * @param s message to write.
   */
  public static void logDebug( String s ) {
    if( BaseUtils.isDebug() ) {
      BaseUtils.debug( (Object)s );
    }
  }

  /**
   * Write an error message to the log.
   *
   * @param s message to write.
   */
  public static void logError( String s ) {
    BaseUtils.error( s );
  }

  /**
   * Write a message to the log.
   *
   * @param s message to write.
   */
  public static void logMessage( String s ) {
    BaseUtils.info( (Object)s );
  }

}
