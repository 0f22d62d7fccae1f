/*
 * Runs on its own thread, sends one tab-separated GET request naming the report file to a child
 * process, and reads the reply until it ends with the bytes 4, 13, 10. The result bytes or a
 * wrapped IOException are left in fields that another thread reads once isDone returns true.
 */
package com.inet.report.reader;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.report.util.PdfBuffer;
import com.inet.report.util.BinaryCodec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

class ConversionTask implements Runnable {

    private static final byte[] SIGNATURE = { 'U', 'E' };

    private File reportFile;

    private byte[] resultBytes = new byte[0];

    private ReportException error = null;

    /**
     * Volatile because it is polled from a thread other than the one running run.
     */
    private volatile boolean done = false;

    private boolean cancelled = false;

    private final OutputStream out;

    private final InputStream in;

    ConversionTask(File reportFile, OutputStream out, InputStream in) {
        this.reportFile = reportFile;
        this.out = out;
        this.in = in;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        PrintStream pw = new PrintStream( out );
        BufferedInputStream fr = new BufferedInputStream( in );

        int r;
        byte[] bfr = new byte[1024];

        try {
            pw.println( "GET\t-c\t" + reportFile.toString() );
            pw.flush();
            PdfBuffer buffer = new PdfBuffer();
            while( !cancelled && (r = fr.read( bfr )) != -1 ) {
                buffer.write( bfr, 0, r );
                resultBytes = buffer.getBuffer();
                int len = buffer.getLength();
                // The reply is complete when its last three bytes are 4, 13, 10; len above 5
                // leaves at least three payload bytes after the cut, so indexes 0 and 1 exist
                // below.
                if( len > 5 && resultBytes[len - 3] == 4 && resultBytes[len - 2] == 13 && resultBytes[len - 1] == 10 ) {
                    buffer.truncate( len - 3 );
                    resultBytes = buffer.toByteArray();
                    // A reply opening with the two signature bytes is text-encoded and is decoded
                    // back to raw bytes.
                    if( resultBytes[0] == SIGNATURE[0] && resultBytes[1] == SIGNATURE[1] ) {
                        resultBytes = BinaryCodec.decode( new String( resultBytes ) );
                    }
                    return;
                }
            }
            if( !cancelled ) {
                // End of stream without the terminator counts as a failure.
                throw new IOException( "Process output ended before the end of the report data." );
            }
        } catch( IOException e ) {
            error = ReportExceptions.wrapExceptionNoContext( e );
        } finally {
            // Set in finally so the poller sees completion on success and on error alike.
            done = true;
        }
    }

    /**
     * @return the resultBytes
     */
    byte[] getResult() {
        return resultBytes;
    }

    /**
     * @return the error
     */
    ReportException getError() {
        return error;
    }

    /**
     * @return the done
     */
    boolean isDone() {
        return done;
    }

}
