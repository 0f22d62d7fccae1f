package com.inet.report.reader;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.util.DataDecoder;
import com.inet.shared.utils.MemoryStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Runnable which converts a single document.
 */
class ConversionTask implements Runnable {

    /**
     * A result starting with these two bytes is text-encoded and is decoded before it is returned.
     */
    private static final byte[] compressedMarker = new byte[]{(byte)'U', (byte)'E'};

    private File file;

    private byte[] result = new byte[0];

    private ReportException error = null;

    /**
     * Volatile because the waiting thread polls it while this task runs on another thread.
     */
    private volatile boolean done = false;

    private boolean cancelled = false;

    private final OutputStream output;

    private final InputStream input;

    /**
     * Creates a new task to convert the specified file using the provided input and output stream.
     *
     * @param file
     *            the file to convert
     * @param output
     *            the stream to send commands and data
     * @param input
     *            the stream to get data back
     */
    ConversionTask( File file, OutputStream output, InputStream input ) {
        this.file = file;
        this.output = output;
        this.input = input;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        PrintStream ps = new PrintStream( output );
        BufferedInputStream inStream = new BufferedInputStream( input );

        int dataSize, count;
        byte[] buffer = new byte[1024];
        try {
            // Request line format: tab-separated "GET", "-c" and the file path.
            ps.println( "GET\t-c\t" + file.toString() );
            ps.flush();
            MemoryStream result2 = new MemoryStream();
            // Only the loop condition reads cancelled, so it stops at most between two reads; a
            // blocking read is not interrupted by it.
            while( !cancelled && ( count = inStream.read( buffer ) ) != -1 ) {
                result2.write( buffer, 0, count );
                result = result2.getBuffer();
                dataSize = result2.getLength();
                // The response ends with the bytes 0x04 CR LF. The check requires more than 5
                // bytes, so a very short reply is never taken as complete.
                if( dataSize > 5 && result[dataSize - 3] == 0x04 && result[dataSize - 2] == 0x0D && result[dataSize - 1] == 0x0A ) {
                    // Removes the 3 terminator bytes before the compressed-marker check and the
                    // returned data.
                    result2.setLength( dataSize - 3 );
                    result = result2.toByteArray();
                    if( result[0] == compressedMarker[0] && result[1] == compressedMarker[1] ) {
                        result = DataDecoder.decode( new String( result ) );
                    }
                    return;
                }
            }
            if( !cancelled ) {
                throw new IOException( "Process output ended before the end of the report data." );
            }
        } catch( IOException ex ) {
            error = ReportExceptionFactory.createReportExceptionWithCause( ex );
        } finally {
            // Set even on error or end of stream, so the caller stops waiting.
            done = true;
        }
    }

    /**
     * The result of the conversion.
     *
     * @return the byte array of the result
     */
    byte[] getResult() {
        return result;
    }

    /**
     * Return a possible error.
     *
     * @return the occurred error
     */
    ReportException getError() {
        return error;
    }

    /**
     * Check if the conversion is done.
     *
     * @return <code>true</code> if the conversion is done and no more waiting is necessary.
     */
    boolean isDone() {
        return done;
    }

}
