/*
 * Runs one conversion request against the reader process on its own thread: it writes a GET line
 * to the process input and gathers process output until the three-byte terminator arrives. The
 * result bytes, or a ReportException on I/O failure, are kept for a polling thread. That thread
 * must check isDone before reading getResult or getError.
 */
package com.inet.report.reader;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.util.Base64Util;
import com.inet.report.util.BinaryWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Converts a report with the reader process.
 */
class ReportConversionTask implements Runnable
{
  /**
   * When the answer starts with these two bytes, it is treated as Base64 text and decoded.
   */
  private static final byte[] encodedMarker = new byte[] {'U', 'E'};

  private File reportFile;
  private final OutputStream out;
  private final InputStream in;
  private byte[] result = new byte[0];
  private ReportException error = null;

  /**
   * Volatile because another thread polls it. It is set in the finally block, so every exit path
   * marks the task done.
   */
  private volatile boolean done = false;

  private boolean cancelled = false;

  ReportConversionTask( File reportFile, OutputStream out, InputStream in )
  {
    this.reportFile = reportFile;
    this.out = out;
    this.in = in;
  }

  @Override
  public void run()
  {
    // The local names are crossed: this `in` writes to the process, and the `out` below reads the
    // process output.
    PrintStream in = new PrintStream( out );
    BufferedInputStream out = new BufferedInputStream( this.in );
    int len;
    byte[] chunk = new byte[1024];
    try
    {
      in.println( "GET\t-c\t" + reportFile.toString() );
      in.flush();
      BinaryWriter buffer = new BinaryWriter();
      while( (!cancelled) && (len = out.read( chunk )) != -1 )
      {
        buffer.write( chunk, 0, len );
        // Checks the trailing three bytes, EOT, CR and LF, against the whole accumulated buffer,
        // so a terminator split across reads is still found.
        result = buffer.getBuffer();
        len = buffer.getLength();
        // the answer ends with EOT, CR, LF
        if( len > 5 && result[len - 3] == 4 && result[len - 2] == 13 && result[len - 1] == 10 )
        {
          // Drops the terminator. For example, 10 accumulated bytes leave 7 bytes of data.
          buffer.setLength( len - 3 );
          result = buffer.toByteArray();
          if( result[0] == encodedMarker[0] && result[1] == encodedMarker[1] )
            result = Base64Util.decode( new String( result ) );
          return;
        }
      }
      // The stream reached its end without a terminator, which counts as a failed conversion.
      if( !cancelled )
        throw new IOException( "Process output ended before the end of the report data." );
    }
    catch( IOException e )
    {
      error = ReportExceptionFactory.createReportExceptionWithCause( e );
    }
    finally
    {
      done = true;
    }
  }

  byte[] getResult() {
    return result;
  }

  /**
   * <p>If this thread completed normally result field contains
   * converted report.</p>
   * @return the exception for an IOException that occurred while reading/writing
   * from/to process streams or <code>null</code> if no exception occurred.
   */
  ReportException getError()
  {
    return error;
  }

  boolean isDone() {
    return done;
  }
}
