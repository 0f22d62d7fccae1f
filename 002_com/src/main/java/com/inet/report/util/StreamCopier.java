package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class helps to copy or read from an <code>InputStream</code> directly to a <code>OutputStream</code>.
 */
public class StreamCopier
{
    /** Defines the <code>InputStream</code> we are reading from. */
    private InputStream in = null;

    /** Defines the <code>OuputStream</code> we are writing to. */
    private OutputStream out = null;

    /**
     * Create a new instance of the <code>StreamCopier</code>.
     *
     * @param in the <code>InputStream</code> we are reading from.
     * @param out the <code>OuputStream</code> we are writing to.
     */
    public StreamCopier( final InputStream in, final OutputStream out )
    {
        this.in = in;
        this.out = out;
        // The fields are assigned first, then both streams are checked; null for either one
        // throws.
        if( this.in == null || this.out == null )
            throw new IllegalArgumentException( "The passed InputStream/OutputStream was null" );
    }

    /**
     * Will copy the whole stream into the OutputStream.
     *
     * @throws IOException if an I/O error occurs.
     */
    public void copyAll() throws IOException
    {
        copy( -1 );
    }

    /**
     * Copies up to the given number of bytes, or the whole stream for -1.
     * Gives up after repeated reads that return no bytes.
     *
     * @param limit  the size limit of copying or reading the content or -1 for no limit.
     * @throws IOException if an I/O error occurs.
     */
    public void copy( long limit ) throws IOException
    {
        // -1 means no limit.
        if( limit == -1 )
            limit = Long.MAX_VALUE;
        int maxNullRead = 10;
        // The buffer shrinks to the remaining limit. With limit 5000, the first read takes up to
        // 3072 bytes and later reads take at most the 1928 that remain.
        byte[] bytes = new byte[ 3 * 1024 ];
        do
        {
            // do not read more than the limit
            if( limit < bytes.length )
                bytes = new byte[ (int)limit ];
            int read = in.read( bytes );
            switch( read )
            {
                case -1:
                    return;
                // Zero-length reads are retried after a 10 ms pause. Data resets the count, so
                // the eleventh empty read in a row ends it silently.
                case 0:
                    if(maxNullRead == 0 )
                        return;
                    
                    // pause a bit
                    try
                    {
                        Thread.sleep( 10 );
                    }
                    catch( InterruptedException e )
                    {
                        // continue
                    }
                    maxNullRead--;
                    break;
                default:
                    out.write( bytes, 0, read );
                    limit -= read;
                    maxNullRead = 10;
                    break;
            }
        } while( limit != 0 );
    }

    /**
     * Will copy the whole stream into the output stream and afterwards close the input and output stream.
     *
     * @throws IOException if an I/O error occurs.
     */
    public void copyAndClose() throws IOException
    {
        copyAll();
        // Input is closed before output; if copying throws, neither stream is closed.
        in.close();
        out.close();
    }

}
