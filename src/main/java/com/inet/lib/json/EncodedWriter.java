package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A writer that encode all messages, so that they are not readable by humans but can be decoded by the
 * {@link com.inet.lib.json.EncodedReader}.
 */
public class EncodedWriter extends Writer {

  private final Writer target;

  /**
   * Must start at EncodedReader.START_XOR so the reader's key chain matches.
   */
  private int xorKey = EncodedReader.START_XOR;

  private StringBuilder oldBuffer;

  /**
   * Create a new writer that encrypts the message
   * 
   * @param output the output source
   */
  public EncodedWriter( Writer output ) {
    target = output;
  }

  /**
   * Create a new writer that encrypts the message
   * 
   * @param output the output source
   */
  public EncodedWriter( OutputStream output ) {
    this( new UTF8StreamWriter( output ) );
  }

  /**
   * Create a new writer that encrypts the message
   * 
   * @param output the output source
   * @param oldEncode true if the old encoding should be used
   */
  public EncodedWriter( OutputStream output, boolean oldEncode ) {
    this( output );
    if( oldEncode ) {
      // In this mode everything is buffered until flush, because the output is written in reverse
      // order.
      oldBuffer = new StringBuilder();
    }
  }

  @Override
  public void write( int b ) throws IOException {
    if( oldBuffer != null ) {
      oldBuffer.append( (char)b );
    } else {
      target.write( (b ^ xorKey) );
      // The key is the plain character, not the encoded one, as the reader expects.
      xorKey = b & 0xff;
    }
  }

  @Override
  public void write( char[] cbuf, int off, int len ) throws IOException {
    if( oldBuffer != null ) {
      oldBuffer.append( cbuf, off, len );
    } else {
      for( int i = 0; i < len; i++ ) {
        write( cbuf[off + i] );
      }
    }
  }

  @Override
  public void flush() throws IOException {
    if( oldBuffer != null ) {
      // Each flush writes the buffer and clears it, so flushing twice does not repeat the output.
      for( int i = oldBuffer.length() - 1; i >= 0; i-- ) {
        target.write( (char)(oldBuffer.charAt( i ) + 1) );
      }
      oldBuffer.setLength( 0 );
    }
    target.flush();
  }

  @Override
  public void close() throws IOException {
    flush();
    target.close();
  }
}
