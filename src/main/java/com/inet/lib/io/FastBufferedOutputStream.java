package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * A buffered output stream without synchronization.
 */
public class FastBufferedOutputStream extends OutputStream
{
    protected final OutputStream out;

    protected final byte[] buf;

    protected int count;

    /**
     * Create a stream with a buffer of 8 KB.
     *
     * @param out the target stream
     */
    public FastBufferedOutputStream( @Nonnull OutputStream out )
    {
        this( out, 8192 );
    }

    /**
     * Create a stream.
     *
     * @param out the target stream
     * @param size the size of the buffer
     */
    public FastBufferedOutputStream( @Nonnull OutputStream out, int size )
    {
        this.out = out;
        this.buf = new byte[size];
    }

    private void flushBuffer() throws IOException
    {
        if( count > 0 )
        {
            out.write( buf, 0, count );
            count = 0;
        }
    }

    @Override
    public void write( int b ) throws IOException
    {
        if( count >= buf.length )
        {
            flushBuffer();
        }
        buf[count++] = (byte)b;
    }

    @Override
    public void write( byte[] b, int off, int len ) throws IOException
    {
        if( len >= buf.length )
        {
            // large blocks go directly to the target
            flushBuffer();
            out.write( b, off, len );
            return;
        }
        if( len > buf.length - count )
        {
            flushBuffer();
        }
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    @Override
    public void flush() throws IOException
    {
        flushBuffer();
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            flushBuffer();
        }
        finally
        {
            out.close();
        }
    }
}
