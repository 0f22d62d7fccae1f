package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class copies an InputStream to an OutputStream.
 * It will copy the passed InputStream until there's nothing left to copy.
 *
 */
public class StreamCopier {

    /** The inputstream to read from. */
    private InputStream input = null;

    /** The outputstream to write the data to. */
    private OutputStream output = null;

    /**
     * Creates a StreamCopier that prepares to copy the passed InputStream into the 
     * OutputStream.
     * 
     * @param in InputStream The InputStream to copy
     * @param out OutputStream The OutputStream to receive copied DATA
     */
    public StreamCopier( InputStream in, OutputStream out ) {
        input = in;
        output = out;
        // Both streams are required; a null one is rejected here, not on the first copy.
        if( input == null || output == null ) {
            throw new IllegalArgumentException( "The passed InputStream/OutputStream was null" );
        }
    }
    
    /**
     * Copies the passed InputStream into the OutputStream
     * @throws IOException if reading from or writing to the streams causes a problem.
     */
    public void copy() throws IOException {
        copy( -1 );
    }
    
    /**
     * Copies the passed InputStream into the OutputStream.
     * 
     * @param num long The max number of bytes to copy, or -1 if unknown
     * @throws IOException if reading from or writing to the streams causes a problem.
     */
    public void copy( long num ) throws IOException {
        
        // -1 means no limit; any other negative value fails when the buffer is sized. With 0, one
        // empty read is made and the loop ends.
        if( num == -1 ) {
            num = Long.MAX_VALUE;
        }
        
        // 3K
        final int buffSize = 3072;
        // Counts the reads in a row that returned 0 bytes. Copying stops after 10 such reads.
        int illegalReads = 0;
        int amt = 0;
        // the buffer is resized to the remaining size if less than buffSize is left
        byte[] buffer = new byte[buffSize];
        
        do {
            // The last chunk shrinks the buffer so at most num bytes are read: num 5000 reads
            // 3072, then 1928.
            if( num < buffSize ) {
                buffer = new byte[(int) num];
            }
            
            amt = input.read( buffer );
            if( amt == -1 ) {
                // We have read all that we can from the InputStream
                break; // we are done
            }
            else if( amt == 0 ) {
                // Counts zero-byte reads in a row; the eleventh in a row stops
                // copying after about 100 ms of sleeps, even if the stream has not ended.
                if( illegalReads == 10 ) {
                    // we have hit our limit of attempts-to-read-0-bytes
                    break;
                }
                // InputStream returned 0 bytes for some reason. We'll sleep a bit and let
                // it recover
                try {
                    // mild; 100 times per second
                    Thread.sleep( 10 );
                }
                catch (InterruptedException e) {
                    // we have been woken up: oh well, nothing to do
                }
                illegalReads++;
            }
            else {
                // we have successfully read from the InputStream - continue
                output.write( buffer, 0, amt );
                num -= amt;
                illegalReads = 0;
            }
        
        } while( num != 0 );
    }

    /**
     * Copies data from the InputStream and closes the streams once finished.
     * 
     * @throws IOException if reading from or writing to the streams causes a problem.
     */
    public void copyAndClose() throws IOException {
        // Streams are closed only after a successful copy; input is closed first, and a failure
        // there leaves output open.
        copy();
        input.close();
        output.close();
    }
}
