package com.inet.viewer.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility for copying binary streams.
 */
public class StreamCopier
{
    private InputStream input;


    private OutputStream output;


    /**
     * Creates a new <code>StreamCopier</code> to copy between the specified streams.
     *
     * @param input the input stream from which to read data
     * @param output the output stream to which data should be written
     * @throws IllegalArgumentException if input or output is <code>null</code>
     */
    public StreamCopier( InputStream input, OutputStream output )
    {
        this.input = input;
        this.output = output;
        // Both streams are required; the check runs before any copy can use them.
        if( this.input == null || this.output == null )
        {
            throw new IllegalArgumentException( "The passed InputStream/OutputStream was null" );
        }
    }


    /**
     * Copies data from one stream to another until the end of the input stream is encountered or
     * no data arrives for a while. The output stream is not closed.
     * 
     * @throws IOException if an input or output error occurs while copying
     */
    public void copyAll() throws IOException
    {
        copy( -1 );
    }


    /**
     * Copies data from one stream to another until the end of the input stream is encountered,
     * no data arrives for a while or "count" bytes have been copied. The output stream is not
     * closed.
     * 
     * @param count the number of bytes to copy; pass -1 to copy all data
     * @throws IOException if an input or output error occurs while copying
     */
    public void copy( long count ) throws IOException
    {
        int n;
        // -1 means unlimited. Any other count must be zero or positive, because the last chunk
        // sizes the buffer from it.
        long remaining = count == -1 ? Long.MAX_VALUE : count;
        int waitCount = 10; // Wait between successive reads 10 times @ 10ms per wait
        byte[] buf = new byte[3072];
        while( true )
        {
            // The buffer shrinks for the last chunk so that no more than count bytes are read. For
            // example, count 5000 reads 3072, then up to 1928.
            if( remaining < 3072 )
            {
                buf = new byte[(int)remaining];
            }

            n = input.read( buf );
            switch( n )
            {
                case -1:
                    return; // all done

                case 0:
                    // we are waiting. If we end sleeping again and again for a long time
                    // (c.a 100ms we give up.)
                    if( waitCount-- == 0 )
                    {
                        return;
                    }
                    // if we don't have any data in the stream we sleep until we get new.
                    try
                    {
                        Thread.sleep( 10 );
                    }
                    catch( InterruptedException ie )
                    {
                        // ignore...
                    }
                    break;

                default:
                    // Only the n bytes actually read are written; the rest of the buffer is left
                    // over from earlier reads.
                    output.write( buf, 0, n );
                    remaining -= n;
                    waitCount = 10;
                    break;
            }

            if( remaining == 0 )
            {
                return; // if count != -1, all done
            }
        }
    }
}
