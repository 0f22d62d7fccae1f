package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Delegate input that counts the number of read {@link #getPosition() bytes} of the input stream since opening.
 */
@InternalApi
public class PositionInputStream extends InputStream {

  private InputStream input;

  private long position;

  private long markPosition;

  /**
   * Create instance.
   * 
   * @param in the input
   */
  public PositionInputStream( final InputStream in )
  {
    this.input = in;
  }

  /**
   * Get the position of this input stream. The position is the number of bytes that are read.
   * 
   * @return the position
   */
  public long getPosition()
  {
    return position;
  }

  @Override
  public int read() throws IOException {
    int b = input.read();
    // End of stream returns -1 and does not move the position.
    if( b >= 0 ) {
      position++;
    }
    return b;
  }

  @Override
  public int read( byte[] buf, int off, int len ) throws IOException {
    int read = input.read( buf, off, len );
    if( read > 0 ) {
      position += read;
    }
    return read;
  }

  @Override
  public long skip( long count ) throws IOException {
    // The position advances by what the source actually skipped, not by the amount asked for.
    count = input.skip( count );
    if( count > 0 ) {
      position += count;
    }
    return count;
  }

  @Override
  public void mark( int readlimit ) {
    input.mark( readlimit );
    // Saved so reset can restore the count along with the source position.
    markPosition = position;
  }

  @Override
  public void reset() throws IOException {
    input.reset();
    // Restored only after the source reset succeeded, so a failing reset leaves the count as it
    // was.
    position = markPosition;
  }

  @Override
  public int read( byte[] buf ) throws IOException
  {
    return read( buf, 0, buf.length );
  }

  @Override
  public int available() throws IOException
  {
    return input.available();
  }

  @Override
  public void close() throws IOException
  {
    input.close();
  }

  @Override
  public boolean markSupported()
  {
    return input.markSupported();
  }

}
