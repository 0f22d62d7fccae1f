package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;

/**
 * Stream reader reading UTF8 characters. Replacing {@link java.io.InputStreamReader} and {@link java.io.BufferedReader}.
 */
public class UTF8StreamReader extends Reader {

  private final InputStream input;

  private int pendingChar;

  private boolean checkBom;

  /**
   * Create a reader for the provided stream. It scans for a preceding BOM, which will be skipped.
   *
   * @param input the stream
   */
  public UTF8StreamReader( InputStream input ) {
    this( input, true );
  }

  /**
   * Create a reader for the provided stream.
   *
   * @param input the stream
   * @param scanForBOM true if a BOM should be skipped
   */
  public UTF8StreamReader( InputStream input, boolean scanForBOM ) {
    this.input = input;
    this.checkBom = scanForBOM;
  }

  @Override
  public int read( char[] cbuf, int off, int len ) throws IOException {
    int start = off;
    int end = off + len;
    for( ; off < end; off++ ) {
      int read = read();
      if( read < 0 ) {
        return off > start ? (off - start) : -1;
      }
      cbuf[off] = (char)read;
    }
    return off - start;
  }

  @Override
  public int read() throws IOException {
    // The BOM check runs only on the first call; if the first character is not U+FEFF it is
    // returned as normal data.
    if( checkBom ) {
      checkBom = false;
      int ch = readChar();
      if( ch != 0xfeff ) {
        return ch;
      }
    }
    return readChar();
  }

  private int readChar() throws IOException {
    // The low surrogate of a four-byte sequence is held here and handed out by the next call
    // before any new byte is read.
    if( pendingChar != 0 ) {
      int pending = pendingChar;
      pendingChar = 0;
      return pending;
    }
    int read = input.read();
    if( read < 0 ) {
      return -1;
    }
    // The upper nibble selects the sequence length: 0-7 is one byte, 12-13 two, 14 three, 15 four;
    // 8-11 can only be continuation bytes.
    switch( read >> 4 ) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        // 0xxxxxxx
        return read;
      case 12:
      case 13:
        // 110x xxxx 10xx xxxx
        return (char)(((read & 0x1F) << 6) | readContinuationByte() & 0x3F);
      case 14:
        // 1110 xxxx 10xx xxxx 10xx xxxx
        return (char)(((read & 0x0F) << 12) | ((readContinuationByte() & 0x3F) << 6) | ((readContinuationByte() & 0x3F) << 0));
      case 15:
        //11110x xx 10xx xxxx 10xx xxxx 10xx xxxx
        if( (read & 8) != 0 ) {
          throw new UTFDataFormatException( "malformed input around byte " + read );
        }
        // Subtracting 65536 gives the 20-bit offset that is split into surrogates, e.g. U+1F600
        // becomes 0xF600, high 0xD83D and low 0xDE00.
        int codePoint = (((read & 7) << 18) | ((readContinuationByte() & 0x3F) << 12) | ((readContinuationByte() & 0x3F) << 6) | ((readContinuationByte() & 0x3F) << 0)) - 65536;
        pendingChar = 0xdc00 | (codePoint & 0x03ff);
        return (char)(0xd800 | (codePoint >> 10));
      default:
        // 10xx xxxx
        throw new UTFDataFormatException( "malformed input around byte " + read );
    }
  }

  /**
   * End of stream (-1) also fails the 10xxxxxx test, so a truncated sequence throws instead of
   * returning partial data.
   */
  private int readContinuationByte() throws IOException, UTFDataFormatException {
    int read = input.read();
    if( (read & 0xC0) != 0x80 ) {
      throw new UTFDataFormatException( "malformed input around byte " + read );
    }
    return read;
  }

  @Override
  public void close() throws IOException {
    input.close();
  }

  @Override
  public boolean ready() throws IOException {
    // Reports only bytes available on the stream; a held low surrogate is not counted.
    return input.available() > 0;
  }

}
