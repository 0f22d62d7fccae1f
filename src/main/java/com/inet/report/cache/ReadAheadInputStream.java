package com.inet.report.cache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrap an InputStream with a read ahead cache buffer.
 *
 */
final class ReadAheadInputStream extends InputStream
{

    private InputStream source;
    private int  readPos  = 0; // reading pos in local buffer
    private int  fillPos  = 0; // head for next byte in local buffer
    private byte buffer[] = new byte[8192]; // Local buffer with the next 8Kilo Bytes

    /**
     * Creates wrapper.
     * @param source
     *            the InputStream
     */
    protected ReadAheadInputStream( InputStream source )
    {
        this.source = source;
    }

    /**
     * Quickest way to read bytes.
     * 
     * @param pb
     *            target
     * @param pOff
     *            offset in buff
     * @param plen
     *            len to read
     * @return count of bytes
     */
    public final int read( byte[] pb, int pOff, int plen ) throws IOException
    {
        // Reads larger than the 8192-byte buffer first drain any buffered bytes, then read the
        // rest straight from the source into the target.
        if( plen > 8192 )
        {
            int off = pOff;
            // Buffered bytes are copied only when readPos > 0, yet the offset still advances by
            // fillPos - readPos. A buffer with readPos 0 and data still in it would leave a gap.
            if( readPos > 0 )
            {
                System.arraycopy( buffer, readPos, pb, off, fillPos - readPos );
            }
            off += fillPos - readPos;
            fillPos = readPos;
            while( pOff + plen > off )
            {
                int cnt;
                if( ( cnt = source.read( pb, off, pOff + plen - off ) ) == -1 )
                {
                    throw new IOException( "got nothing" ); //$NON-NLS-1$
                }
                off += cnt;
            }
        }
        else
        {
            int rc = 0;
            // The request would run past the end of the buffer, so the unread tail is copied out
            // first, and rc counts those bytes, before the buffer is refilled from position 0.
            if( readPos + plen > 8192 )
            {
                // eine page wird von zwei puffern uebertragen
                System.arraycopy( buffer, readPos, pb, pOff, fillPos - readPos );
                rc = fillPos - readPos;
                pOff += rc;
                fillPos = readPos = 0;
            }
            // The loop keeps reading until enough bytes are buffered. End of stream before then
            // throws, so this method never returns a short count.
            while( readPos + plen - rc > fillPos )
            {
                int cnt = source.read( buffer, fillPos, 8192 - fillPos );
                if( cnt == -1 )
                {
                    throw new IOException( "got nothing" ); //$NON-NLS-1$
                }
                fillPos += cnt;
            }
            System.arraycopy( buffer, readPos, pb, pOff, plen - rc );
            readPos += plen - rc;
        }
        // The buffer is rewound once fully consumed, keeping the most space free for the next
        // read-ahead.
        if( readPos == fillPos )
        {
            readPos = fillPos = 0;
        }
        return plen; // all read
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    public final int available() throws IOException
    {
        return source.available();
    }
    
    /* (non-Javadoc)
     * @see java.io.InputStream#close()
     */ 
    public final void close() throws IOException
    {
        source.close();
    }
    /* (non-Javadoc)
     * @see java.io.InputStream#mark(int)
     */
    public final void mark( int readlimit )
    {
        source.mark( readlimit );
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#markSupported()
     */
    public final boolean markSupported()
    {
        return source.markSupported();
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public final int read() throws IOException
    {
        // Bytes already buffered here are returned first.
        if( readPos < fillPos )
        {
            int c = buffer[readPos++] & 0xff;
            if( readPos == fillPos )
            {
                readPos = fillPos = 0;
            }
            return c;
        }
        return source.read();
    }
    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[])
     */
    public final int read( byte[] b ) throws IOException
    {
        if( readPos < fillPos && b.length > 0 )
        {
            int n = Math.min( b.length, fillPos - readPos );
            System.arraycopy( buffer, readPos, b, 0, n );
            readPos += n;
            if( readPos == fillPos )
            {
                readPos = fillPos = 0;
            }
            return n;
        }
        return source.read( b );
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#reset()
     */
    public final void reset() throws IOException
    {
        source.reset();
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    public final long skip( long n ) throws IOException
    {
        if( readPos < fillPos && n > 0 )
        {
            int skipped = (int)Math.min( n, fillPos - readPos );
            readPos += skipped;
            if( readPos == fillPos )
            {
                readPos = fillPos = 0;
            }
            return skipped;
        }
        return source.skip( n );
    }
}
