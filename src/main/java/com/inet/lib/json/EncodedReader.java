package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A reader that can be used to decode messages created by the {@link com.inet.lib.json.EncodedWriter}.
 */
public class EncodedReader extends Reader {

  private static final char OLD_DECODING = '~';

  static final char START_XOR = 71;

  private Reader source;

  private boolean decodingStarted;

  private boolean oldDecoding;

  private int xorKey;

  /**
   * Create a new reader
   * 
   * @param input the input source for such messages
   */
  public EncodedReader( Reader input ) {
    source = input;
  }

  /**
   * Create a new reader
   * 
   * @param input the input source for such messages
   */
  public EncodedReader( InputStream input ) {
    this( new UTF8StreamReader( input ) );
  }

  @Override
  public int read() throws IOException {
    // Before the first bulk read the format is unknown, so Reader.read() routes through
    // read(char[],int,int), which detects it.
    if( !decodingStarted ) {
      return super.read();
    }
    if( oldDecoding ) {
      return source.read();
    }
    int read = source.read();
    if( read < 0 ) {
      return -1;
    }
    // Each decoded character becomes the key for the next one, limited to its low 8 bits.
    read = xorKey = (char)(read ^ xorKey);
    xorKey = xorKey & 0xff;
    return read;
  }

  @Override
  public int read( char[] cbuf, int off, int len ) throws IOException {
    int count = 0;
    if( !decodingStarted ) {
      if( len == 0 ) {
        return 0;
      }
      decodingStarted = true;
      int b = source.read();
      if( b < 0 ) {
        return -1;
      }
      switch( b ) {
        // Input starting with '{' or '[' is treated as plain JSON and passed through unchanged.
        case '{':
        case '[':
          oldDecoding = true;
          cbuf[off] = (char)b;
          // A -1 from the source at this point makes the count 0 even though one character was
          // stored.
          return 1 + source.read( cbuf, off + 1, len - 1 );
        // This format reads the whole rest of the input, reverses it and subtracts 1 from every
        // char, matching EncodedWriter.flush.
        case OLD_DECODING:
          oldDecoding = true;
          StringBuilder sb = new StringBuilder();
          sb.append((char)b);
          char[] cdata = new char[1024];
          while( (b = source.read( cdata )) > 0 ) {
            sb.append( cdata, 0, b );
          }
          cdata = new char[sb.length()];
          int pos = 0;
          for( int i = cdata.length - 1; i >= 0; i-- ) {
            cdata[pos++] = (char)(sb.charAt( i ) - 1);
          }
          source.close();
          source = new FastStringReader( String.valueOf( cdata ) );
          break;
        default:
          oldDecoding = false;
          // The first character is decoded with START_XOR; the loop below continues the key chain.
          xorKey = START_XOR;
          char c = (char)(b ^ xorKey);
          cbuf[off + (count++)] = c;
          xorKey = c;
          xorKey = xorKey & 0xff;
          break;
      }
    }
    if( oldDecoding ) {
      return source.read( cbuf, off, len );
    }
    while( count < len ) {
      int b = source.read();
      if( b < 0 ) {
        return count == 0 ? -1 : count;
      }
      char c = (char)(b ^ xorKey);
      cbuf[off + (count++)] = c;
      xorKey = c;
      xorKey = xorKey & 0xff;
    }
    return count;
  }

  @Override
  public void close() throws IOException {
    source.close();
  }

  /**
   * @return true if the old encoding was used to encode this message
   * @throws IllegalStateException If called before the first decoding is started
   */
  public boolean isOldDecoding() throws IllegalStateException {
    if( !decodingStarted ) {
      throw new IllegalStateException( "No data read" );
    }
    return oldDecoding;
  }

}
