/*
 * Writes characters to an output stream in whichever format an EncodedReader detected on its
 * input, picking the concrete writer on first use. Every write, append, flush and close call goes
 * through getDelegate, which builds a UTF8StreamWriter or an EncodedWriter once and reuses it
 * afterwards. Because isOldDecoding throws until the reader has started decoding, the reader must
 * have read data before any call on this writer.
 */
package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Wrap a {@link EncodedReader} and delegate if possible to {@link EncodedWriter} or to {@link UTF8StreamWriter}.
 */
public class LazyEncodedWriter extends Writer {

  private Writer       delegate;

  private OutputStream out;

  private EncodedReader reader;

  /**
   * Initialize with the reader and the target
   * 
   * @param reader the encoded reader
   * @param out the target
   */
  public LazyEncodedWriter( EncodedReader reader, OutputStream out ) {
    this.reader = reader;
    this.out = out;
  }

  private Writer getDelegate(){
    if( delegate == null ) {
      // The choice is made here rather than in the constructor, because the reader knows its
      // format only after its first read.
      delegate = reader.isOldDecoding() ? new UTF8StreamWriter( out ) : new EncodedWriter( out );
    }
    return delegate;
  }
  
  @Override
  public void write( int c ) throws IOException {
    getDelegate().write( c );
  }

  @Override
  public void write( char[] cbuf ) throws IOException {
    getDelegate().write( cbuf );
  }

  @Override
  public void write( char[] cbuf, int off, int len ) throws IOException {
    getDelegate().write( cbuf, off, len );
  }

  @Override
  public void write( String str ) throws IOException {
    getDelegate().write( str );
  }

  @Override
  public void write( String str, int off, int len ) throws IOException {
    getDelegate().write( str, off, len );
  }

  @Override
  public Writer append( CharSequence csq ) throws IOException {
    return getDelegate().append( csq );
  }

  @Override
  public Writer append( CharSequence csq, int start, int end ) throws IOException {
    return getDelegate().append( csq, start, end );
  }

  @Override
  public Writer append( char c ) throws IOException {
    return getDelegate().append( c );
  }

  @Override
  public void flush() throws IOException {
    getDelegate().flush();
  }

  @Override
  public void close() throws IOException {
    // Closing before any write still creates a delegate, so the same rule about the reader having
    // read first applies here.
    getDelegate().close();
  }

}
