/*
 * Runs one report conversion against an external process: run writes a single request line naming
 * the report to the process input, then reads the process output until a trailer of bytes 4, 13,
 * 10 arrives. The trailer is stripped, and output that starts with "UE" is Base64-decoded into the
 * result. A polling thread checks isDone, then reads getError before getResult.
 */
package com.inet.report.reader;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.util.Base64;
import com.inet.report.util.MemoryStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * An object to convert reports in a separate thread.
 */
class ReportConversionTask implements Runnable
{
    // a result starting with this marker is Base64 encoded
    private final static byte[] encodedMarker = new byte[]{ 'U', 'E' };

    private File reportFile;
    private final OutputStream out;
    private final InputStream processOutput;
    private byte[] result = new byte[ 0 ];
    private ReportException error = null;
    /**
     * Volatile and written last in run, so a thread that sees true also sees the final result and
     * error.
     */
    private volatile boolean done = false;
    private boolean cancelled = false;

    ReportConversionTask( File reportFile, OutputStream out, InputStream processOutput )
    {
        this.reportFile = reportFile;
        this.out = out;
        this.processOutput = processOutput;
    }

    @Override
    public void run()
    {
        PrintStream pout = new PrintStream( out );
        BufferedInputStream bin = new BufferedInputStream( processOutput );
        byte[] buffer = new byte[ 1024 ];
        try
        {
            pout.println( "GET\t-c\t" + reportFile.toString() );
            pout.flush();
            MemoryStream ms = new MemoryStream();
            int len;
            while( true )
            {
                if( cancelled )
                {
                    return;
                }
                // If the stream ends before the trailer arrives, this becomes an IOException and
                // so the task's error.
                if( ( len = bin.read( buffer ) ) == -1 )
                {
                    throw new IOException( "Process output ended before the end of the report data." );
                }
                ms.write( buffer, 0, len );
                result = ms.getBuffer();
                len = ms.getLength();
                // Indexes by getLength rather than the array length, and needs more than five
                // bytes, so a five-byte reply such as "AB" plus the trailer keeps reading.
                if( len > 5 && result[ len - 3 ] == 4 && result[ len - 2 ] == 13 && result[ len - 1 ] == 10 )
                {
                    break;
                }
            }
            // Drops the three trailer bytes; for example, 10 bytes become 7.
            ms.setLength( len - 3 );//Eliminate last 04 + CR + LF
            result = ms.toByteArray();
            //decode the result if it is Base64 encoded

            if( result[ 0 ] == encodedMarker[ 0 ] && result[ 1 ] == encodedMarker[ 1 ] )
            {
                result = Base64.decode( new String( result ) );
            }
        }
        catch( IOException e )
        {
            // On failure, result may still hold partial bytes, so getResult is only meaningful
            // when error is null.
            error = ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        finally
        {
            done = true;
        }
    }

    byte[] getResult()
    {
        return result;
    }

    ReportException getError()
    {
        return error;
    }

    boolean isDone()
    {
        return done;
    }


}
