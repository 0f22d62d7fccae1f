package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link java.io.InputStream} that get its content in chunks. All methods introduced from {@link FastByteArrayInputStream}
 * work fine from the current chunk in buffer. If it is at an end the {@link #nextChunk()} is called to get the next
 * chunk.
 *
 */
@InternalApi
public abstract class ChunkedInputStream
    extends FastByteArrayInputStream
{
  /**
   * Shared zero-length buffer so a stream starts empty and the first read pulls a chunk.
   */
  public static final byte[] EMPTY_BYTES = new byte[0];

  /**
   * Init with an empty buffer
   */
  public ChunkedInputStream()
  {
    super( EMPTY_BYTES );
  }

  /**
   * Init with an initial buffer
   */
  public ChunkedInputStream( byte[] buffer )
  {
    super( buffer );
  }

  /**
   * Get the next chunk that should be used as buffer
   * 
   * @return the next buffer from the chunks. If no more chunks exist then null should be returned.
   */
  @Nullable
  protected abstract byte[] nextChunk();

  /**
   * Get the number of bytes that are available in the next chunk. Derived classes should override this when they
   * provide a strong buffer size that is not fully used.
   * 
   * @param nextChunk the next chunk
   * @return bytes that should be counted. By default the array length is used.
   */
  protected int nextChunkCount( @Nonnull byte[] nextChunk )
  {
    return nextChunk.length;
  }

  private void fillBuffer()
  {
    // A new chunk is fetched only once the current one is fully consumed; data left in the buffer
    // is never replaced.
    if( super.available() == 0 ) {
      byte[] nextBuf = nextChunk();
      // On null the old, exhausted buffer stays, so reads report end of stream.
      if( nextBuf != null ) {
        buf = nextBuf;
        pos = 0;
        // The count may be smaller than the array when a chunk is only partly filled.
        count = nextChunkCount( nextBuf );
      }
    }

  }

  @Override
  public int available()
  {
    fillBuffer();
    return super.available();
  }

  @Override
  public boolean markSupported()
  {
    // Chunks replace the buffer, so a mark cannot survive a chunk change; mark is therefore a
    // no-op.
    return false;
  }

  @Override
  public void mark( int readAheadLimit )
  {
  }

  @Override
  public int read()
  {
    fillBuffer();
    return super.read();
  }

  @Override
  public int read( byte b[], int off, int len )
  {
    fillBuffer();
    return super.read( b, off, len );
  }

  @Override
  public long skip( long n )
  {
    fillBuffer();
    return super.skip( n );
  }

}
