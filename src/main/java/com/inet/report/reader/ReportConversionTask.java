package com.inet.report.reader;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.util.Base64;
import com.inet.shared.utils.MemoryStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Helper class for reading report conversion on extern process.
 *
 */
class ReportConversionTask implements Runnable {

    private static final byte[] encodedMarker = "UE".getBytes();

    private File sourceFile;

    private byte[] resultBytes = new byte[0];

    // conversion error, must forward to receiver
    private ReportException conversionError = null;

    // known if finished (or an error occurred)
    private volatile boolean finished = false;

    private boolean cancelled = false;

    private final OutputStream out;

    private final InputStream in;

    /**
     * Constructor.
     *
     * @param sourceFile  file from where to get data
     * @param out        stream to write file name
     * @param in         stream to read back data from reader
     */
    ReportConversionTask(File sourceFile, OutputStream out, InputStream in ) {
        this.sourceFile = sourceFile;
        this.out = out;
        this.in = in;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        PrintStream printStream = new PrintStream( out );
        BufferedInputStream bufIn = new BufferedInputStream( in );
        byte[] buffer = new byte[1024];

        try {
            printStream.println( "GET\t-c\t" + sourceFile.toString() );
            printStream.flush();

            MemoryStream byteOut = new MemoryStream();
            for( ;; ) {
                if( cancelled ) {
                    return;
                }

                int readBytes = bufIn.read( buffer );
                if( readBytes == -1 ) {
                    throw new IOException( "Process output ended before the end of the report data." );
                }

                byteOut.write( buffer, 0, readBytes );
                resultBytes = byteOut.getBuffer();
                int readTotal = byteOut.getLength();
                // the result ends with EOT, CR, LF
                if( readTotal > 5 && resultBytes[readTotal - 3] == '\u0004' && resultBytes[readTotal - 2] == '\r' && resultBytes[readTotal - 1] == '\n' ) {
                    byteOut.setLength( readTotal - 3 );
                    resultBytes = byteOut.toByteArray();
                    break;
                }
            }

            // decode result
            if( resultBytes[0] == encodedMarker[0] && resultBytes[1] == encodedMarker[1] ) {
                resultBytes = Base64.decode( new String( resultBytes ) );
            }
        } catch( IOException ioe ) {
            conversionError = ReportExceptionFactory.createReportExceptionWithCause( ioe );
        }
        finally {
            finished = true;
        }
    }

    /**
     * Gets the conversion result, a byte array according to the read mode (-c in
     * this class). Before using this method, ensure
     * that {@link #getConversionError()} returns null, otherwise the result can
     * be incomplete or invalid.
     *
     * @return the result of the conversion
     */
    byte[] getResultBytes() {
        return resultBytes;
    }

    /**
     * Returns an error during the conversion. It should be null, otherwise the
     * method {@link #getResultBytes()} returns incomplete data.
     *
     * @return any conversion error occurred during the time from beginning to
     *         now
     */
    ReportException getConversionError() {
        return conversionError;
    }

    /**
     * Returns whether this conversion task finished. If finished, the result can
     * be get by {@link #getResultBytes()}.
     * <p>
     * This method will return <code>true</code> also, when an error occurs.
     *
     * @return <code>true</code> when finished, <code>false</code> if not
     */
    boolean isDone() {
        return finished;
    }
}
