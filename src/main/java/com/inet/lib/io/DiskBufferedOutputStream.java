package com.inet.lib.io;

import com.inet.annotations.InternalApi;
import com.inet.cache.CacheStrategy;
import com.inet.cache.HardDiskStoreMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Like the {@link FastBufferedOutputStream}, but with additional features. In addition, not only the open memory but
 * also the free hard drive space can be used to store the data.
 * 
 */
@InternalApi
public class DiskBufferedOutputStream extends FastBufferedOutputStream
{

  /**
   * Create a non sized stream.
   */
  public DiskBufferedOutputStream()
  {
    // The wrapped stream gets only whole 32768-byte blocks from the base buffer, each stored as
    // one chunk on disk.
    super( new ChunkStoreOutputStream(), 32768 );
  }

  /**
   * Writes all content to the target stream.
   * 
   * @param targetStream the target
   * @throws IOException thrown by the stream
   */
  public void writeTo( OutputStream targetStream )
      throws IOException
  {
    ((ChunkStoreOutputStream)out).writeChunks( targetStream );
    // Spilled chunks are written first, then the bytes still in the memory buffer, keeping the
    // order of writing.
    targetStream.write( buf, 0, count );
  }

  /**
   * @return the currently filled size of the buffer
   */
  public int getSize()
  {
    // Counts only the bytes in memory, not those already spilled to disk.
    return count;
  }

  @Override
  public void close()
      throws IOException
  {
    ((ChunkStoreOutputStream)out).close();
  }

  private static class ChunkStoreOutputStream extends OutputStream
  {

    private HardDiskStoreMap<Integer, byte[]> chunks;

    private int chunkCount;

    @Nonnull
    private HardDiskStoreMap<Integer, byte[]> getChunks()
    {
      HardDiskStoreMap<Integer, byte[]> c = chunks;
      if( c == null ) {
        // Created lazily, so a stream that never overflows its buffer never touches the disk
        // store.
        chunks = c = new HardDiskStoreMap<>( CacheStrategy.FrequentlyChanged );
      }
      return c;
    }

    private void writeChunks( OutputStream targetStream )
        throws IOException
    {
      int count = chunkCount;
      if( count > 0 ) {
        HardDiskStoreMap<Integer, byte[]> map = getChunks();
        for( int i = 0; i < count; i++ ) {
          // Chunks are keyed by their write order from 0, so reading keys 0..count-1 restores the
          // byte sequence.
          targetStream.write( map.get( Integer.valueOf( i ) ) );
        }
      }
    }

    @Override
    public void close()
        throws IOException
    {
      if( chunks != null ) {
        chunks.close();
      }
    }

    @Override
    public void write( byte[] b, int off, int len )
        throws IOException
    {
      // The slice is copied because the caller may reuse its array after the write.
      byte[] chunk = Arrays.copyOfRange( b, off, off + len );
      getChunks().put( chunkCount++, chunk );
    }

    @Override
    public void write( int b )
        throws IOException
    {
      // Single-byte writes are not expected, since the buffered parent passes only array writes.
      throw new IOException(); // should not be used
    }

  }

}
