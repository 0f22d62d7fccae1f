package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bytes from one stream to another, up to a byte count or end of stream. Both streams must
 * be non-null.
 */
public class StreamPipe
{
    private InputStream in = null;
    private OutputStream out = null;

    /**
     * Instantiates a new stream pipe.
     * 
     * @param in
     *            the in
     * @param out
     *            the out
     */
    public StreamPipe( InputStream in, OutputStream out )
    {
        this.in = in;
        this.out = out;

        if( this.in == null || this.out == null )
        {
            throw new IllegalArgumentException( "The passed InputStream/OutputStream was null" );
        }
    }

    /**
     * Pipes all available data from the InputStream to the OutputStream.
     *
     */
    public void pipe() throws IOException
    {
        pipe( -1 );
    }

    /**
     * Pipes all available data from the InputStream to the OutputStream.
     * 
     * @param length
     *            amount of bytes to be read, -1 means all. Do nothing if length is 0.
     */
    public void pipe( long length ) throws IOException
    {
        // -1 means unlimited, taken as Long.MAX_VALUE; other negative values are not handled as
        // "all".
        if( length == -1 )
        {
            length = Long.MAX_VALUE;
        }
        int timeout = 10;
        int bufferLength = 3 * 1024;
        byte[] buf = new byte[ bufferLength ];
        while( true )
        {
            // The last chunk is read into a smaller buffer so the copy never goes past the
            // requested length.
            if( length < bufferLength )
            {
                buf = new byte[ (int)length ];
            }
            int n = in.read( buf );
            switch( n )
            {
                case -1 :
                    return; // EOF.
                case 0 :
                    // Zero-byte reads are retried ten times with a 10 ms sleep, so a stalled
                    // stream ends after about 100 ms. The retry budget is never reset.
                    if( timeout != 0 )
                    {
                        try
                        {
                            Thread.sleep( 10 ); // Don't busy-wait
                        }
                        catch( InterruptedException ie )
                        {
                            // no interruption
                        }
                        timeout--;
                    }
                    else
                    {
                        return; // Got no data for 10 empty reads, assume it's dead.
                    }
                    break;
                default :
                    out.write( buf, 0, n );
                    length -= n;
                    break;
            }
            if( length == 0 )
            {
                break;
            }
        }

    }

    /**
     * Pipes all available data from the InputStream to the OutputStream and close the streams.
     * 
     */
    public void pipeAndClose() throws IOException
    {
        pipe();
        in.close();
        out.close();
    }
}
