package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;

/**
 * This stream stores all written data into byte arrays. It provides a method to get all the content as byte array.
 */
public class FastByteArrayOutputStream
    extends OutputStream
{

  /**
   * Full buffers moved aside by addBuffer, in write order; null until the first overflow.
   */
  private LinkedList<byte[]> blocks;

  private byte[] buffer;

  private int bufferCount;

  /**
   * Total bytes in blocks; every block is fully used, so this is the sum of their lengths.
   */
  private int flushedSize;

  /**
   * Creates a new byte array output stream. The buffer capacity is initially 8192 bytes, though its size increases if
   * necessary.
   */
  public FastByteArrayOutputStream()
  {
    this( 8192 );
  }

  /**
   * Creates a new byte array output stream, with a buffer capacity of the specified size, in bytes.
   *
   * @param size the initial buffer size.
   */
  public FastByteArrayOutputStream( int size )
  {
    buffer = new byte[size];
  }

  /**
   * Returns the current size of the buffer.
   *
   * @return the number of valid bytes in this output stream.
   */
  public int size()
  {
    // Example: two full blocks of 8192 and 16384 plus 10 in the buffer gives 24586.
    return flushedSize + bufferCount;
  }

  /**
   * Does nothing.
   */
  @Override
  public void close()
  {
  }

  /**
   * Creates a newly allocated byte array. Its size is the current size of this output stream and the valid contents of
   * the buffer have been copied into it.
   *
   * @return the current contents of this output stream, as a byte array.
   */
  public byte[] toByteArray()
  {
    byte[] bufferCopy = new byte[size()];
    int pos = 0;
    if( blocks != null ) {
      for( byte[] block : blocks ) {
        // Each stored block is copied whole, which holds because addBuffer only stores full
        // buffers.
        System.arraycopy( block, 0, bufferCopy, pos, block.length );
        pos += block.length;
      }
    }
    System.arraycopy( buffer, 0, bufferCopy, pos, bufferCount );
    return bufferCopy;
  }

  /**
   * Converts the buffer's contents into a string by decoding the bytes using the platform's default character set. The
   * length of the new <tt>String</tt> is a function of the character set, and hence may not be equal to the size of
   * the buffer.
   *
   * <p>
   * This method always replaces malformed-input and unmappable-character sequences with the default replacement string
   * for the platform's default character set. The {@linkplain java.nio.charset.CharsetDecoder} class should be used
   * when more control over the decoding process is required.
   *
   */
  @Override
  public String toString()
  {
    return new String( toByteArray() );
  }

  /**
   * Converts the buffer's contents into a string by decoding the bytes using the specified
   * {@link java.nio.charset.Charset charset}. The length of the new <tt>String</tt> is a function of the charset,
   * and hence may not be equal to the length of the byte array.
   *
   * <p>
   * This method always replaces malformed-input and unmappable-character sequences with this charset's default
   * replacement string. The {@link java.nio.charset.CharsetDecoder} class should be used when more control over the
   * decoding process is required.
   *
   * @param charset The supported {@link java.nio.charset.Charset} to decode the bytes
   */
  public String toString( Charset charset )
  {
    return new String( toByteArray(), charset );
  }

  /**
   * Writes the specified byte to this byte array output stream.
   *
   * @param b the byte to be written.
   */
  @Override
  public void write( int b )
  {
    if( bufferCount == buffer.length ) {
      // A full buffer is retired and the new one is at least double its size.
      addBuffer( 1 );
    }

    buffer[bufferCount++] = (byte)b;
  }

  /**
   * Writes all bytes from the specified byte array to this byte array output stream.
   *
   * @param b the data.
   */
  @Override
  public void write( byte b[] )
  {
    write( b, 0, b.length );
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code> to this byte array
   * output stream.
   *
   * @param b the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   */
  @Override
  public void write( byte b[], int off, int len )
  {
    if( (off < 0) || (off + len > b.length) || (len < 0) ) {
      throw new IndexOutOfBoundsException();
    }

    int bufferLength = buffer.length;

    // Fast path: the data fits into the current buffer.
    if( bufferCount + len <= bufferLength ) {
      System.arraycopy( b, off, buffer, bufferCount, len );
      bufferCount += len;
    } else {
      int actualLen = len;
      if( bufferCount + actualLen > bufferLength ) {
        do {
          // The buffer is replaced only when completely full, so stored blocks never have unused
          // space.
          if( bufferCount == bufferLength ) {
            // The remaining length is the minimum size, so one new buffer takes all the rest.
            addBuffer( actualLen );
            bufferLength = buffer.length;
          }

          int blocksize = bufferLength - bufferCount;
          if( actualLen < blocksize ) {
            blocksize = actualLen;
          }
          System.arraycopy( b, off, buffer, bufferCount, blocksize );
          off += blocksize;
          bufferCount += blocksize;
          actualLen -= blocksize;
        } while( actualLen > 0 );
      }
    }
  }

  /**
   * Writes the complete contents of this byte array output stream to the specified output stream argument.
   *
   * @param out the output stream to which to write the data.
   * @exception IOException if an I/O error occurs.
   */
  public void writeTo( OutputStream out )
      throws IOException
  {
    if( blocks != null ) {
      for( byte[] block : blocks ) {
        out.write( block, 0, block.length );
      }
    }
    out.write( buffer, 0, bufferCount );
  }

  /**
   * Moves the current buffer to the block list and allocates a new buffer that can hold at least the needed number of
   * bytes.
   *
   * @param neededSise the desired minimum size of the new buffer
   */
  protected void addBuffer( int neededSise )
  {
    if( blocks == null ) {
      blocks = new LinkedList<>();
    }
    blocks.addLast( buffer );
    flushedSize += buffer.length;
    // Doubling keeps the number of blocks logarithmic in the total size. Example: 8192 becomes
    // 16384.
    int newSize = buffer.length << 1;
    if( newSize < neededSise ) {
      newSize = neededSise;
    }
    buffer = new byte[newSize];
    bufferCount = 0;
  }

  /**
   * Resets the <code>count</code> field of this byte array output stream to zero, so that all currently accumulated
   * output in the output stream is discarded. The output stream can be used again, reusing the already allocated buffer
   * space.
   *
   */
  public void reset()
  {
    // The current buffer is kept for reuse while older blocks are dropped.
    bufferCount = 0;
    flushedSize = 0;
    blocks = null;
  }
}
