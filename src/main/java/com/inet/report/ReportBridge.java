package com.inet.report;

import com.inet.report.util.MemoryStream;
import com.inet.report.util.WebUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/*
 * <p>
 * Report Bridging Server.
 */
public class ReportBridge
{
  BridgeCore impl = null;

  public static Properties ParameterContainer()
  {
    return new Properties();
  }

  public static Vector ParameterList()
  {
    return new Vector();
  }

  public static byte[] RequestContext( Properties props_ )
  {
    try
    {
      // properties whose key starts with '&' are stored again without that prefix
      Enumeration keys = props_.keys();
      while( keys.hasMoreElements() )
      {
        String key = (String)keys.nextElement();
        // A lone "&" key is left as it is, because removing the prefix would leave an empty key.
        // The value is moved to the stripped key and replaces any entry already stored under that
        // name.
        if( key.startsWith( "&" ) && key.length() > 1 )
        {
          Object o =  props_.get( key );
          props_.remove( key );
          key = key.substring( 1 );
          props_.put( key, o );
        }
      }

      // The socket takes the properties after prefix stripping, so it only sees the plain keys.
      ReportSocket s = new ReportSocket( props_ );
      MemoryStream bw = new MemoryStream();
      s.setOutputStream( bw );

      String filename = props_.getProperty( "context" );
      // The "context" property can be absent, in which case null is passed on as the file name.
      // The response is written into the MemoryStream, and its bytes are the return value.
      s.writePage( Boolean.TRUE, filename);

      return bw.toByteArray();
    }
    catch( Throwable thr )
    {
      // Every Throwable, including Errors, is turned into an engine error response, so the caller
      // always receives a byte array and never an exception.
      BaseUtils.printStackTrace( thr );
      MemoryStream bw = new MemoryStream();
      WebUtils.sendEngineErrorPage( null, null, thr, bw, props_ );
      return bw.toByteArray();
    }
  }

  /**
   * Creates the bridge for empty properties.
   */
  public ReportBridge()
  {
    // An empty Properties object is passed rather than null.
    impl = BridgeFactory.create( new Properties() );
  }

  /**
   * Creates the bridge for the given properties.
   */
  public ReportBridge( Properties props_ )
  {
    impl = BridgeFactory.create( props_ );
  }

  /**
   * Creates the bridge for the given properties and index.
   */
  public ReportBridge( Properties props_, int sbtIndx_ )
  {
    // The indexed constructors use the session factory, while the others use BridgeFactory.
    impl =  SessionBridgeFactory.open( props_, sbtIndx_ );
  }

  /**
   * Creates the bridge for the given properties, file name and index.
   */
  public ReportBridge( Properties props_, String filename_, int sbtIndx_ )
  {
    impl =  SessionBridgeFactory.open( props_, filename_, sbtIndx_ );
  }

  /*
   * Returns the engine of the bridged report.
   */
  public Engine getEngine() throws IOException, ReportException
  {
    return impl.getEngine();
  }

  /*
   * Executes the bridged report.
   */
  public void execute() throws IOException, ReportException
  {
    impl.connect();
  }

  /*
   * Returns the response data of the bridged report.
   */
  public byte[] getResponseData()
  {
    return impl.getData();
  }

  /*
   * Disposes the bridged objects.
   */
  public void dispose() throws IOException
  {
    impl.close();
  }

  static native void a( int indx_, String name_ );
  // native method for sending byte arrays
  static native void a( long obj_, long id_, byte[] array_ );
  // native method for sending long values
  static native void a( long obj_, long id_, long value_ );
  // native method for sending double values
  static native void a( long obj_, long id_, double value_ );
  // native method for sending boolean values
  static native void a( long obj_, long id_, boolean value_ );
  // native method for sending a bridged object
  static native void a( long obj_, long id_, Object array_ );
  // native method for sending an operation
  static native void a( long obj_, long id_ );
  // native method for receiving long values
  static native long b( long obj_, long id_ );
  static native long b( long obj_, long id_, byte[] array_ );
  static native long b( long obj_, long id_, long len_ );
  static native void c( long obj_, long id_, byte[] array_ );

  static public void logDebug( String msg_ )
  {
    // Debug output is written only when detail logging is enabled. The other log methods always
    // forward.
    if( BaseUtils.isDebug() )
      BaseUtils.debug( msg_ );
  }

  static public void logError( String buf_ )
  {
    // Errors are logged at warning level.
    BaseUtils.warning( buf_ );
  }

  static public void logMessage( String msg_ )
  {
    BaseUtils.info( msg_ );
  }

  static public void main( String[] argv )
  {
    try
    {
      // The native library has to be loaded before the bridge runs, because the native methods of
      // this class need it. A load failure is only logged, and main then returns normally.
      System.loadLibrary( "natcReportBridge" );
      BridgeFactory.runBridge( argv );
    }
    catch( Throwable thr )
    {
      BaseUtils.printStackTrace( thr );
      return;
    }
  }

  public void Invoke( Object oParam, String sMethod, Object[] args, long obj_, long id_)
  {
    // Invoke, CreateObject and GetSetProp create a default bridge lazily, so the no-argument path
    // works without a constructor-supplied impl.
    if( impl == null )
      impl = BridgeFactory.createDefault();
    impl.invoke( oParam, sMethod, args, obj_, id_ );
  }

  public void CreateObject( String sClass_, Object[] args, long obj_, long id_)
  {
    if( impl == null )
      impl = BridgeFactory.createDefault();
    impl.createObject( sClass_, args, obj_, id_);
  }

  public void GetSetProp( Object oParam, String sMethod, Object[] args, long obj_, long id_)
  {
    if( impl == null )
      impl = BridgeFactory.createDefault();
    impl.getSetProp( oParam, sMethod, args, obj_, id_);
  }

  public Object MakeArg( boolean value_ )
  {
    // The shared Boolean constants are returned, so no new object is allocated.
    return (value_ ?  Boolean.TRUE : Boolean.FALSE );
  }

  public Object MakeArg( long value_ )
  {
    return new Long( value_ );
  }

  public Object MakeArg( double value_ )
  {
    return new Double( value_ );
  }

}
