package com.inet.lib.swing.ico;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Allows to read little endian data types from a {@link InputStream}.
 *
 */
public class LittleEndianInputStream extends DataInputStream {

  /**
   * Creates a new LittleEndianInputStream.
   * @param in the {@link InputStream} to wrap
   */
  public LittleEndianInputStream( final InputStream in ) {
    super( in );
  }

  /**
   * Reads a little endian two-byte signed value.
   * @return the value
   * @throws IOException On I/O Error
   */
  public short readShortLE() throws IOException {
    // If the first byte is missing, low is -1 but the check on hi still throws, because read()
    // keeps returning -1 at end of stream.
    int low = read();
    int hi;
    if( ( hi = read() ) >= 0 ) {
      // The cast keeps the low 16 bits, so hi 0xFF and low 0xFE give -2.
      return (short)( ( hi << 8 ) + low );
    } else {
      throw new EOFException();
    }
  }

  /**
   * Reads a little endian four-byte signed value.
   * @return The value.
   * @throws IOException On I/O Error
   */
  public int readIntLE() throws IOException {
    int byte0 = read(), byte1 = read(), byte2 = read(), byte3 = read();
    // Only the last byte is tested, since once the stream has ended every later read() also
    // returns -1.
    if( byte3 < 0 ) {
      throw new EOFException();
    }
    // Bytes 0x01 0x00 0x00 0x80 give 0x80000001, a negative int, because byte3 shifted by 24 fills
    // the sign bit.
    return ( byte3 << 24 ) + ( byte2 << 16 ) + ( byte1 << 8 ) + byte0;
  }
}
