package com.inet.lib.io;

import java.io.InputStream;

import com.inet.annotations.InternalApi;

/**
 * An InputStream that reads from a byte array like {@link java.io.ByteArrayInputStream}, but without synchronization
 * and without IOException. Subclasses can replace the buffer through the protected fields.
 */
@InternalApi
public class FastByteArrayInputStream extends InputStream
{
    /** The buffer with the data. */
    protected byte[] buf;

    /** The index of the next byte to read. */
    protected int    pos;

    /** The index after the last valid byte in the buffer. */
    protected int    count;

    /** The position that {@link #reset()} returns to. */
    protected int    mark;

    /**
     * Read all bytes of the array. The array is not copied.
     *
     * @param buffer the data
     */
    public FastByteArrayInputStream( byte[] buffer )
    {
        this.buf = buffer;
        this.count = buffer.length;
    }

    /**
     * Read a part of the array. The array is not copied.
     *
     * @param buffer the data
     * @param offset the offset of the first byte to read
     * @param length the maximum count of bytes to read
     */
    public FastByteArrayInputStream( byte[] buffer, int offset, int length )
    {
        this.buf = buffer;
        this.pos = offset;
        this.mark = offset;
        this.count = Math.min( offset + length, buffer.length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read()
    {
        return pos < count ? buf[pos++] & 0xff : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] b, int off, int len )
    {
        if( off < 0 || len < 0 || len > b.length - off )
        {
            throw new IndexOutOfBoundsException();
        }
        if( pos >= count )
        {
            return len == 0 ? 0 : -1;
        }
        int n = Math.min( len, count - pos );
        System.arraycopy( buf, pos, b, off, n );
        pos += n;
        return n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip( long n )
    {
        long k = Math.max( 0, Math.min( n, count - pos ) );
        pos += (int)k;
        return k;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available()
    {
        return count - pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean markSupported()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mark( int readAheadLimit )
    {
        mark = pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        pos = mark;
    }

    /**
     * Does nothing, the data stays readable.
     */
    @Override
    public void close()
    {
        // nothing to close
    }
}
