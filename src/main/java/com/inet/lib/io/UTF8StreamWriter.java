package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Stream writer writing UTF8 characters. Replacing {@link java.io.OutputStreamWriter} and {@link java.io.BufferedWriter}.
 */
public class UTF8StreamWriter extends Writer {

  private final OutputStream output;

  private int pendingHighSurrogate;

  /**
   * Create a writer for the provided stream.
   *
   * @param output the stream
   */
  public UTF8StreamWriter( OutputStream output ) {
    this.output = output;
  }

  /**
   * Expects a code point, not a UTF-16 unit; values from 0x10000 produce four bytes.
   */
  private void writeUtf8( int i ) throws IOException {
    if( i < 0x80 ) {
      output.write( i );
    } else if( i < 0x0800 ) {
      output.write( 0xC0 | i >> 6 );
      output.write( 0x80 | i & 0x3F );
    } else if( i < 65536 ) {
      output.write( 0xE0 | i >> 12 );
      output.write( 0x80 | (i >> 6 & 0x3F) );
      output.write( 0x80 | i & 0x3F );
    } else {
      output.write( 0xF0 | (i >> 18 & 0x07) );
      output.write( 0x80 | (i >> 12 & 0x3F) );
      output.write( 0x80 | (i >> 6 & 0x3F) );
      output.write( 0x80 | i & 0x3F );
    }
  }

  @Override
  public void write( int ch ) throws IOException {
    // A held high surrogate is combined with a following low surrogate; otherwise it is written
    // alone and the current char is encoded separately.
    if( pendingHighSurrogate != 0 ) {
      if( Character.isLowSurrogate( (char)ch ) ) {
        // Example: 0xD83D with 0xDE00 gives ((0x3D << 10) | 0x200) + 65536 = 0x1F600.
        ch = (((pendingHighSurrogate & 0x03ff) << 10) | (ch & 0x03ff)) + 65536;
      } else {
        writeUtf8( pendingHighSurrogate );
      }
      pendingHighSurrogate = 0;
      writeUtf8( ch );
    } else if( Character.isHighSurrogate( (char)ch ) ) {
      pendingHighSurrogate = ch;
    } else {
      writeUtf8( (char)ch );
    }
  }

  @Override
  public void write( char[] cbuf, int off, int len ) throws IOException {
    int i = off + len;
    while( off < i ) {
      write( cbuf[off++] );
    }
  }

  @Override
  public void write( String str, int off, int len ) throws IOException {
    int i = off + len;
    while( off < i ) {
      write( str.charAt( off++ ) );
    }
  }

  @Override
  public Writer append( CharSequence csq ) throws IOException {
    if( csq == null ) {
      write( "null" );
    } else {
      append( csq, 0, csq.length() );
    }
    return this;
  }

  @Override
  public Writer append( CharSequence csq, int start, int end ) throws IOException {
    if( csq == null ) {
      write( "null" );
    } else {
      while( start < end ) {
        write( csq.charAt( start++ ) );
      }
    }
    return this;
  }

  @Override
  public void flush() throws IOException {
    // A held high surrogate is written before flushing, so a flush in the middle of a pair splits
    // it into two separately encoded units.
    flushSurrogate();
    output.flush();
  }

  /**
   * When the last character in a stream is a high surrogate then it is held until more character is written. This method
   * will force to write the resulting UTF8 character sequence now.
   * 
   * @throws IOException if an I/O error occurs
   */
  public void flushSurrogate() throws IOException {
    if( pendingHighSurrogate != 0 ) {
      writeUtf8( pendingHighSurrogate );
      pendingHighSurrogate = 0;
    }
  }

  @Override
  public void close() throws IOException {
    flushSurrogate();
    output.close();
  }

}
