package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link java.io.BufferedInputStream} that does not synchronize on the internal buffer.
 */
@InternalApi
public class FastBufferedInputStream
    extends InputStream
{

  /**
   * Use a ourself definied MAX_BUFFER_SIZE because some VMs reserve some header words in an array.
   */
  private static final int MAX_BUFFER_SIZE = Integer.MAX_VALUE - 8;

  /*
   * The internal buffer array where the data is stored. When necessary, it grows larger than defaultBufferSize, up to
   * maximal size of array.
   */
  private byte buffer[];

  /**
   * The number of bytes that are now in the buffer.
   */
  private int count;

  /**
   * The currently read position in the buffer.
   */
  private int position;

  /**
   * The value of the current <code>position</code> field at the time the last call to the <code>mark</code> method was made.
   */
  private int markPosition = -1;

  /**
   * The maximum read ahead allowed after a call to the <code>mark</code> method before subsequent calls to the
   * <code>reset</code> method fail. Whenever the difference between <code>pos</code> and <code>markPos</code> exceeds
   * <code>markLimit</code>, then the mark may be dropped by setting <code>markPos</code> to <code>-1</code>.
   */
  private int markLimit;

  /**
   * The input stream from which data is read. It will be set to <code>null</code> once the stream is closed.
   */
  private InputStream input;

  /**
   * Creates a <code>FastBufferedInputStream</code> and saves its argument, the input stream <code>in</code>, for
   * later use. An internal buffer array is created with the size of 8192 bytes.
   * 
   * @param in the underlying input stream.
   */
  public FastBufferedInputStream( InputStream in )
  {
    // Default buffer of 8192 bytes.
    this( in, 8192 );
  }

  /**
   * Creates a <code>FastBufferedInputStream</code> and saves its argument, the input stream <code>in</code>, for
   * later use. An internal buffer array of the given size is created.
   * 
   * @param in the underlying input stream.
   * @param size the buffer size
   */
  public FastBufferedInputStream( InputStream in, int size )
  {
    input = in;
    buffer = new byte[size];
  }

  private InputStream getInputStream()
      throws IOException
  {
    InputStream in = this.input;
    if( in == null ) {
      throw new IOException( "Stream closed" );
    }
    return in;
  }

  private byte[] getBuffer()
      throws IOException
  {
    byte[] buf = buffer;
    if( buf == null ) {
      throw new IOException( "Stream closed" );
    }
    return buf;
  }

  /**
   * Fills the buffer with more data, taking into account shuffling and other tricks for dealing with marks. This
   * method assumes that all data has already been read in, hence pos > count.
   */
  private void fill()
      throws IOException
  {
    byte[] buf = getBuffer();
    // Called only when the buffer is exhausted; position has caught up with count.
    if( markPosition < 0 ) {
      /*
       * No mark has been set, or the mark has been dropped. Since the buffer has already been read entirely, simply
       * read in new data from the beginning of the buffer.
       */
      position = 0;
    } else if( position >= buf.length ) {
      /*
       * The current read could be filled beyond the current "count" in the buffer, without losing bytes. Since there is
       * a mark, several conditions are to be considered:
       *
       * 1. the mark is further down with respect to the current position, thus moving the mark to the beginning of the
       * buffer may is not sufficient. 2. the mark is close to the current position, and it will be sufficient to move
       * it to the beginning of the buffer. 3. the current "mark limit" will not allow us to move the mark, we must drop
       * the mark.
       */

      /*
       * Check 1: Is the 'mark' close enough to the buffer's start, so that we could shuffle the current buffer bytes
       * down to the beginning? Note: if that is possible, then we choose to do it regardless of the 'mark limit'.
       */
      if( markPosition > 0 ) {
        // Check 2: We can shuffle the buffer down to its beginning.
        int len = position - markPosition;
        // Keeps the bytes from the mark onward, which reset may still need, at the start of the
        // buffer. Example: mark 100, position 8192 gives 8092 bytes moved and position 8092.
        System.arraycopy( buf, markPosition, buf, 0, len );
        position = len;
        markPosition = 0;
      }
      // if the current buffer size was already larger than the 'mark limit', then
      // allocating a larger buffer does not help.
      else if( buf.length >= markLimit ) {
        // Check 3: We can't move the mark. We are forced to drop it.
        markPosition = -1;
        // The mark is dropped, so earlier bytes are overwritten and reset will fail.
        position = 0;
      } else if( buf.length >= MAX_BUFFER_SIZE ) {
        // the buffer has already the maximal size and can't grow
        throw new OutOfMemoryError( "Required array size too large" );
      } else {
        /*
         * The buffer is full and needs to be extended. Double its size; if that would overflow, then use the maximal
         * allowed size. The new size is limited by the mark limit.
         */
        int newSize;
        // Written as a subtraction so the doubling test itself cannot overflow int.
        if( position <= MAX_BUFFER_SIZE - position ) {
          newSize = position * 2;
        } else {
          newSize = MAX_BUFFER_SIZE;
        }

        // Growth never goes past the mark limit, since a mark beyond it may be dropped.
        if( newSize > markLimit ) {
          newSize = markLimit;
        }

        byte[] newBuffer = new byte[newSize];
        System.arraycopy( buf, 0, newBuffer, 0, position );
        buffer = newBuffer;
        buf = newBuffer;
      }
    }
    // If the read returns -1 or 0, count equals position and callers see no new data.
    count = position;
    int n = getInputStream().read( buf, position, buf.length - position );
    if( n > 0 ) {
      count = n + position;
    }
  }

  @Override
  public int read()
      throws IOException
  {
    if( position >= count ) {
      fill();
      // Still nothing after a fill means end of stream.
      if( position >= count ) {
        return -1;
      }
    }
    return getBuffer()[position++] & 0xff;
  }

  /**
   * Reads bytes from the internal buffer into the specified byte array, starting at the given offset, but without any
   * checks. If the buffer is empty it is filled first. If the requested length is at least as large as the buffer and
   * no mark is set, then it reads directly from the underlying stream.
   *
   * @param dest destination buffer.
   * @param destOffset offset at which to start storing bytes.
   * @param destLen maximum number of bytes to read.
   * @return the number of bytes actually read or -1 if the end of the stream has been reached.
   * @exception IOException if an I/O error has occurred.
   */
  private int readFromBuffer( byte dest[], int destOffset, int destLen )
      throws IOException
  {
    int bufferAvail = count - position;

    byte[] buf = getBuffer();
    if( bufferAvail <= 0 ) {
      // If the requested length is at least as large as the buffer, and
      // if there is no mark/reset activity, do not bother to copy the
      // bytes into the local buffer. In this way buffered streams will
      // cascade harmlessly.
      if( destLen >= buf.length && markPosition < 0 ) {
        // Large reads with no mark bypass the buffer to avoid a second copy.
        return input.read( dest, destOffset, destLen );
      }
      fill();
      buf = getBuffer();
      bufferAvail = count - position;
      if( bufferAvail <= 0 ) {
        return -1;
      }
    }
    int cnt = (bufferAvail < destLen) ? bufferAvail : destLen;
    System.arraycopy( buf, position, dest, destOffset, cnt );
    position += cnt;
    return cnt;
  }

  @Override
  public int read( byte b[], int off, int len )
      throws IOException
  {
    getBuffer(); // ignore the result

    // The OR of these values is negative if any of them is, covering negative offset or length and
    // overflow of off + len.
    if( (off | len | off + len | b.length - (off + len)) < 0 ) {
      throw new IndexOutOfBoundsException();
    } else if( len == 0 ) {
      return 0;
    }

    int n = 0;
    for( ;; ) {
      int nread = readFromBuffer( b, off + n, len - n );
      if( nread <= 0 ) {
        // Returns -1 only when nothing was read in this call; otherwise the bytes read so far.
        return (n == 0) ? nread : n;
      }
      n += nread;
      if( n >= len ) {
        return n;
      }
      // if not closed but no bytes available, return
      InputStream input = this.input;
      // Stops instead of blocking once the source reports nothing available, after at least one
      // byte.
      if( input != null && input.available() <= 0 ) {
        return n;
      }
    }
  }

  /**
   * See the general contract of the <code>skip</code> method of <code>InputStream</code>.
   *
   * @exception IOException if the stream does not support seek, or if some other I/O error occurs.
   */
  @Override
  public long skip( long n )
      throws IOException
  {
    getBuffer(); // ignore the result
    if( n <= 0 ) {
      return 0;
    }
    long avail = count - position;

    if( avail <= 0 ) {
      // If no mark position set then don't keep in buffer
      if( markPosition < 0 ) {
        // Without a mark, skipped bytes need not be kept and the source skips them directly.
        return input.skip( n );
      }

      // Fill in buffer to save bytes for reset
      fill();
      avail = count - position;
      if( avail <= 0 ) {
        return 0;
      }
    }

    long skipped = (avail < n) ? avail : n;
    position += skipped;
    return skipped;
  }

  /**
   * Returns an estimate of the number of bytes that can be read (or skipped over) from this input stream without
   * blocking by the next invocation of a method for this input stream.
   *
   * @return the number of bytes available.
   */
  @Override
  public int available()
      throws IOException
  {
    int n = count - position;
    int avail = getInputStream().available();
    // Clamped so the sum of buffered and source bytes cannot overflow int.
    return n > (Integer.MAX_VALUE - avail) ? Integer.MAX_VALUE : n + avail;
  }

  /**
   * See the general contract of the <code>mark</code> method of <code>InputStream</code>.
   *
   * @param readlimit the maximum limit of bytes that can be read before the mark position becomes invalid.
   */
  @Override
  public void mark( int readlimit )
  {
    markLimit = readlimit;
    // No limit check here; the mark is dropped in fill when the buffer cannot grow further.
    markPosition = position;
  }

  /**
   * See the general contract of the <code>reset</code> method of <code>InputStream</code>.
   * <p>
   * If <code>markPos</code> is <code>-1</code> (no mark has been set or the mark has been invalidated), or the number
   * of bytes read from the stream since <code>mark</code> was called is larger than the argument to <code>mark</code>
   * at that time, or the internal buffer does not contain the mark position because a 'fill' request is pending, then
   * this method throws an exception.
   *
   * @exception IOException if this stream has not been marked or, if the mark has been invalidated.
   */
  @Override
  public void reset()
      throws IOException
  {
    getBuffer(); // Cause exception if closed
    if( markPosition < 0 ) {
      throw new IOException( "Resetting to invalid mark" );
    }
    position = markPosition;
  }

  /**
   * Tests if this <code>InputStream</code> supports mark/reset. The <code>markSupported</code> method of
   * <code>FastBufferedInputStream</code> always returns <code>true</code>.
   *
   * @return a <code>boolean</code> indicating if this stream type supports the <code>mark</code> and <code>reset</code>
   *         methods.
   */
  @Override
  public boolean markSupported()
  {
    return true;
  }

  /**
   * Closes this input stream. Once closed, further read or skip invocations will throw an IOException.
   */
  @Override
  public void close()
      throws IOException
  {
    // Only the source is released; the buffer is kept, so reads from buffered bytes may still
    // succeed.
    if( buffer != null ) {
      InputStream in = input;
      input = null;
      if( in != null ) {
        in.close();
      }
    }
  }

}
