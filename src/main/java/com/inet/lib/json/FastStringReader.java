package com.inet.lib.json;

import java.io.Reader;

/**
 * An optimized Reader
 */
public class FastStringReader extends Reader {

  private final String text;

  private final int length;

  private int position;

  /**
   * Create a reader.
   *
   * @param text the text as source
   */
  public FastStringReader( String text ) {
    this.text = text;
    length = text.length();
  }

  @Override
  public int read( char[] cbuf, int off, int len ) {
    if( length <= position ) {
      return -1;
    }
    int l = Math.min( length - position, len );

    text.getChars( position, position + l, cbuf, off );
    position += l;
    return l;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int read() {
    if( length <= position ) {
      // The position keeps increasing past the end, so back() after EOF steps back over the
      // virtual EOF position.
      position++;
      return -1;
    }
    return text.charAt( position++ );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    // Closing only moves to the end; later reads return -1 and setIndexPosition can reuse the
    // reader.
    position = length;
  }

  /**
   * Step one character back
   */
  public void back() {
    if( position <= 0 ) {
      throw new IndexOutOfBoundsException();
    }
    position--;
  }

  /**
   * @return the current position in the source
   */
  public int getIndexPosition() {
    return position;
  }

  /**
   * Set a position for the next reading.
   *
   * @param idx the position
   */
  public void setIndexPosition( int idx ) {
    // Only negative values are rejected; a position past the end simply reads as EOF.
    if( idx < 0 ) {
      throw new IndexOutOfBoundsException();
    }
    position = idx;
  }

}
