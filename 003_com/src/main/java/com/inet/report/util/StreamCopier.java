package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Util to copy bytes from an input stream to an output stream
 *
 */
public class StreamCopier {

    private InputStream in = null;
    private OutputStream out = null;

    /**
     * Create a copier from input to output.
     * @param in the input stream
     * @param out the output stream
     */
    public StreamCopier( InputStream in, OutputStream out ) {
        this.in = in;
        this.out = out;
        if( this.in == null || this.out == null ) {
            throw new IllegalArgumentException( "The passed InputStream/OutputStream was null" );
        }
    }

    /**
     * Copy all bytes from Input to output.
     * @throws IOException if the input is not available
     */
    public void copyAll() throws IOException {
        copy( -1 );
    }

    /**
     * Copy the defined count of bytes.
     * @param copySize the number of bytes, -1 for infinity
     * @throws IOException if the input is not available
     */
    public void copy( long copySize ) throws IOException {
        long cSize = Long.MAX_VALUE;
        if( copySize != -1 ) {
            cSize = copySize;
        }
        // Up to 10 empty reads with a 10 ms sleep each, so about 100 ms in total, before giving
        // up. A successful read resets the counter.
        int loops = 10;
        int READ_SIZE = 3072;
        byte[] buffer = new byte[READ_SIZE];

        // now the loop with buffer
        outer: do {
            // Shrinks the buffer for the final chunk so no more than copySize bytes are read.
            // Example: copySize 5000 reads 3072 bytes, then 1928.
            if( cSize < READ_SIZE ) {
                // A copySize of 0 makes a zero-length buffer, which reads 0 bytes and ends after
                // the empty-read retries.
                buffer = new byte[(int)cSize];
            }
            int len = in.read( buffer );
            switch( len ) {
                case -1: {
                    // End of stream ends the copy even if fewer than copySize bytes were copied,
                    // without an error.
                    break outer; // normal terminate of loop
                }
                case 0: {
                    // read nothing -> 10 loops / 10 ms only
                    if( loops == 0 ) {
                        break outer;
                    }
                    try {
                        Thread.sleep( 10 );
                    } catch( InterruptedException e1 ) {
                        // do nothing
                    }
                    loops--;
                    break;
                }
                default: {
                    out.write( buffer, 0, len );
                    cSize -= len;
                    loops = 10;
                }
            }
        } while( cSize != 0 );
    }

    /**
     * Copy all bytes from input to output and close both streams.
     * @throws IOException if the input is not available
     */
    public void copyAndClose() throws IOException {
        copyAll();
        // Streams are not closed if copying throws.
        in.close();
        out.close();
    }
}
