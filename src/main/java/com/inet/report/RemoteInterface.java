/*
 * Serves report requests over TCP. listen opens a server socket, then run accepts connections and
 * starts one Handler thread per socket; the static serverSocket is shared by every thread, and a
 * null value makes the loop and new handlers stop. A Handler reads a one-byte request type and a
 * single newline-terminated parameter line. Type 1 streams the rendered page back as
 * length-prefixed chunks. Type 2 sends a saved engine to the client, reads one back, and ends with
 * a zero length.
 */
package com.inet.report;

import com.inet.report.util.MemoryStream;
import com.inet.report.util.WebUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * Listens on a server socket and serves report requests from remote clients.
 */
public class RemoteInterface implements Runnable, Serializable {

  /**
   * Each overridden write goes straight to the wrapped stream, prefixed by its length as four
   * big-endian bytes, so the inherited buffer is bypassed for these calls and the client can read
   * the output as a sequence of framed chunks.
   */
  static class ApacheOutputStream extends BufferedOutputStream {

    /**
     * Kept so writeString can unwrap the stream and write without chunk framing.
     */
    OutputStream out;

    ApacheOutputStream( OutputStream out ) {
      super( out );
      this.out = out;
    }

    @Override
    public void write( int b ) throws java.io.IOException {
      // A single byte is framed as 0,0,0,1 followed by the byte itself.
      writeInt( out, 1 );
      out.write( b );
    }

    @Override
    public void write( byte[] buf ) throws java.io.IOException {
      writeInt( out, buf.length );
      out.write( buf );
    }

    @Override
    public void write( byte[] buf, int off, int len ) throws java.io.IOException {
      writeInt( out, len );
      out.write( buf, off, len );
    }
  }

  /**
   * byte array with the value for int 0
   */
  static final byte[] zeroBytes = { 0, 0, 0, 0 };

  /**
   * When true, constructing a Handler throws. Because that happens inside run's try, the listener
   * then logs the exception, closes the server socket and sets it to null.
   */
  static boolean stopped = false;

  static ServerSocket serverSocket;

  static int port;

  /**
   * Reads an int that is written as four big-endian bytes.
   */
  static int readInt( InputStream in ) throws IOException {
    int res = 0;
    byte[] temp = new byte[4];
    int read = 0;
    // A single read may return fewer bytes than asked, so the loop repeats until all four arrive.
    // An end of stream before that throws EOFException.
    while( read < 4 ) {
      int count = in.read( temp, read, 4 - read );
      if( count < 0 ) {
        throw new EOFException();
      }
      read += count;
    }

    // Big-endian assembly; for example, bytes 0,0,1,2 give 258.
    res = ( ( temp[0] & 0xff ) << 24 ) | ( ( temp[1] & 0xff ) << 16 ) | ( ( temp[2] & 0xff ) << 8 ) | ( temp[3] & 0xff );
    return res;
  }

  /**
   * Reads len bytes from the stream into a newly allocated byte array.
   */
  static byte[] readBytes( InputStream in, int len ) throws IOException {
    if( len < 0 ) {
      throw new IOException( "Invalid length: " + len );
    }
    // the array grows with the data actually received
    byte[] b = new byte[Math.min( len, 8192 )];
    int off = 0;
    while( off < len ) {
      // When the buffer is full it doubles, capped at len. The long arithmetic keeps the doubling
      // from overflowing int. For len 20000 the buffer grows 8192, 16384, 20000, so the returned
      // array is exactly len long. For len 0 an empty array is returned without reading.
      if( off == b.length ) {
        b = Arrays.copyOf( b, (int)Math.min( (long)len, (long)b.length * 2 ) );
      }
      int read = in.read( b, off, b.length - off );
      if( read < 0 ) {
        throw new EOFException();
      }
      off += read;
    }
    return b;
  }

  /**
   * write an integer to the OutputStream as four big-endian bytes
   *
   * @param  out            OutputStream
   * @param  i              int
   * @exception  IOException  occured
   */
  public static void writeInt( OutputStream out, int i ) throws IOException {
    byte[] ba = new byte[4];
    // Inverse of readInt; for example, 258 is written as 0,0,1,2.
    ba[0] = (byte)( ( i >> 24 ) & 0xFF );
    ba[1] = (byte)( ( i >> 16 ) & 0xFF );
    ba[2] = (byte)( ( i >> 8 ) & 0xFF );
    ba[3] = (byte)( ( i ) & 0xFF );
    out.write( ba );
  }

  /**
   * Writes the length of the String followed by the String.
   * 
   * @param out
   * @param s
   * @throws IOException
   */
  public static void writeString( OutputStream out, String s ) throws IOException {
    // Unwrapping sends the length and text as one unframed record instead of two framed chunks.
    if( out instanceof ApacheOutputStream ) {
      out = ( (ApacheOutputStream)out ).out;
    }
    // The character count equals the byte count because ISO-8859-1 encodes every char as exactly
    // one byte.
    writeInt( out, s.length() );
    out.write( s.getBytes( StandardCharsets.ISO_8859_1 ) );
  }

  public static void main( String[] args ) {
    if( args.length == 0 ) {
      BaseUtils.error( "You must pass the port number on which the RemoteInterface should "
          + " wait for connections." );
      System.exit( 1 );
    }
    // A non-numeric argument throws NumberFormatException here.
    listen( Integer.valueOf( args[0] ) );
  }

  public static int listen( int port ) {
    RemoteInterface.port = port;
    Utils.initClearReports();
    try {
      // Backlog of 5 pending connections. If opening fails, the error is printed, no listener
      // thread starts, and the port is still returned.
      serverSocket = new ServerSocket( port, 5 );
      BaseUtils.status( (Object)( "Waiting for client requests on port " + port + "." ) );
      new Thread( new RemoteInterface(), "RemoteInterfaceListener" ).start();
    } catch( Exception e ) {
      BaseUtils.printStackTrace( e );
    }
    return port;
  }

  public void run() {
    try {
      while( serverSocket != null ) {
        Socket socket = serverSocket.accept();
        new Thread( new Handler( socket ), "RemoteInterfaceHandler" ).start();
      }
    } catch( Exception e ) {
      // The null check keeps a second failure from closing the socket again. Setting the field to
      // null also makes later Handler runs return at once.
      if( serverSocket != null ) {
        BaseUtils.info( (Object)( "Exception in Listener, while Listener is waiting for client requests: " + e ) );
        try {
          serverSocket.close();
        } catch( Exception e2 ) {
        }
        serverSocket = null;
      }
    }
  }

  private class Handler implements Runnable, PropertiesChecker {

    Socket socket;

    InputStream in;

    OutputStream outputStream;

    public Handler( Socket socket ) {
      if( stopped ) {
        throw new RuntimeException( "stop" );
      }
      this.socket = socket;
    }

    private static final int BUFFER_SIZE = 32000;

    /**
     * Reads until a newline has arrived, keeping data in a 32000-byte array. Each time the array
     * fills without a newline, it is appended to a MemoryStream and reuse starts from index 0. The
     * array is rescanned from its start after every read.
     */
    private Properties readProperties( InputStream in ) throws IOException {
      MemoryStream buffer = null;
      byte[] data = new byte[BUFFER_SIZE];
      boolean end = false;
      int index = 0;
      do {
        index += in.read( data, index, data.length - index );
        for( int i = 0; i < index; i++ ) {
          if( data[i] == '\n' ) {
            end = true;
            break;
          }
        }
        if( !end && index == data.length ) {
          if( buffer == null ) {
            buffer = new MemoryStream( BUFFER_SIZE );
          }
          buffer.write( data );
          index = 0;
        }
      } while( !end );

      // Joins the spilled blocks with the partly filled last block, so the whole line can be
      // decoded in one piece.
      if( buffer != null ) {
        buffer.write( data, 0, index );
        data = buffer.toByteArray();
        index = data.length;
      }

      Properties properties = new Properties();
      int s = 1;
      // The ending is stripped as CRLF when a carriage return precedes the last byte. For example,
      // "a=1\r\n" with index 5 yields "a=1".
      if( index >= 2 && data[index - 2] == '\r' ) {
        s = 2;
      }
      // strip the trailing newline, or CRLF
      String str = new String( data, 0, index - s );
      Utils.saveParams( str, properties, true );
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( (Object)( "RemoteInterface: scripting server received string:" + str ) );
      }
      return properties;
    }

    private void handleSendURL( InputStream in, OutputStream out, Properties p ) throws Exception {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( (Object)"RemoteInterface: handleSendURL starts" );
      }
      ReportSocket engineSocket = new ReportSocket( p );
      // The framing wrapper lets the client read the page as length-prefixed chunks.
      engineSocket.setOutputStream( new ApacheOutputStream( out ) );
      String context = p.getProperty( "context" );
      engineSocket.writePage( Boolean.FALSE, context );
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( (Object)"RemoteInterface: handleSendURL ends" );
      }
    }

    public void run() {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( (Object)"RemoteInterface: scripting server received message" );
      }

      in = null;
      outputStream = null;
      if( serverSocket == null ) {
        return;
      }

      // Starts empty so the error page has properties to use even when reading them failed.
      Properties p = new Properties();
      try {
        try {
          in = socket.getInputStream();

          outputStream = new BufferedOutputStream( socket.getOutputStream(), 3000 );

          // the first byte selects the kind of request
          byte[] b2 = readBytes( in, 1 );
          // Each case reads the parameter line itself before dispatching to its handler. Unknown
          // types are only logged, and the connection is then closed.
          switch( b2[0] ) {
            case 1: {
              p = readProperties( in );
              handleSendURL(in, outputStream, p );
              break;
            }
            case 2: {
              p = readProperties( in );
              handleSendURLReturnEngine( in, outputStream, p );
              break;
            }
            default: {
              BaseUtils.warning( "RemoteInterface did not understand message #" + b2[0] );
            }
          }
        } catch( Exception e ) {
          BaseUtils.printStackTrace( e );
          // The error page is framed like normal page output, so the client reads it the same way.
          WebUtils.sendEngineErrorPage( null, null, e, new ApacheOutputStream( outputStream ), p );
        }
      } finally {
        try {
          if( BaseUtils.isDebug() ) {
            BaseUtils.debug( (Object)"RemoteInterface: start closing down connection" );
          }
          // The buffered output is closed first so pending bytes are flushed before the socket
          // closes.
          if( outputStream != null ) {
            outputStream.close();
          }
          if( in != null ) {
            in.close();
          }
          if( socket != null ) {
            socket.close();
          }
          if( BaseUtils.isDebug() ) {
            BaseUtils.debug( (Object)"RemoteInterface: end closing down connection" );
          }
        } catch( Throwable e2 ) {
          BaseUtils.printStackTrace( e2 );
        }
      }
    }

    private void handleSendURLReturnEngine( InputStream in, OutputStream out, Properties p ) throws Exception {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( (Object)"RemoteInterface: handleSendURLReturnEngine starts" );
      }
      ReportSocket engineSocket = new ReportSocket( p );
      // No page is streamed for this request type. The engine exchange happens in checkProperties,
      // which writePage calls back because this handler is registered as the checker.
      engineSocket.setOutputStream( null );
      String context = p.getProperty( "context" );
      engineSocket.setPropertiesChecker( this );
      try {
        engineSocket.writePage( Boolean.FALSE, context );
      } catch( Throwable e ) {
        BaseUtils.printStackTrace( e );
      }
      // A zero length tells the client that no further framed data follows.
      out.write( zeroBytes, 0, 4 );
      out.flush();
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( (Object)"RemoteInterface: handleSendURLReturnEngine ends" );
      }
    }

    @Override
    public void checkProperties( Properties properties, Object context ) throws ReportException {
    }

    @Override
    public void checkHtmlPageProperties( Properties properties ) {
    }

    @Override
    public void checkProperties( Engine engine, Properties properties, Object context ) throws ReportException {
      try {
        // Sends the saved engine as a length-prefixed block and flushes, so the client can reply
        // with its own engine.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RDC.saveEngine( out, engine );
        byte[] engineValues = out.toByteArray();
        writeInt( outputStream, engineValues.length );
        outputStream.write( engineValues );
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( (Object)"RemoteInterface: finished sending engine to client (reportBridge.getEngine())" );
        }

        outputStream.flush();
        // Reads the client's engine as a length-prefixed block, using the report path from the
        // "report" property as base URL. The loaded engine is used only for the warning text.
        Engine engine2 = RDC.loadEngine(
            new File( properties.getProperty( "report" ) ).toURI().toURL(),
            new ByteArrayInputStream( readBytes( in, readInt( in ) ) ), null, null );
        // this engine generation keeps the report state in the engine itself, it can't take over the state of engine2
        BaseUtils.warning( "RemoteInterface: the engine of the client is not applied to " + engine2.getReportTitle() );
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( (Object)"RemoteInterface: finished receiving engine from client(repor tBridge.execute())" );
        }
      } catch( Throwable e ) {
        // Failures are printed and swallowed, so writePage continues and the zero terminator is
        // still sent.
        BaseUtils.printStackTrace( e );
      }
    }
  }
}
