package com.inet.report.reader;

import com.inet.lib.io.StreamConsumer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.IOException;

/**
 * Reportreader wrapper.
 */
public class ProcessReportReader implements ReaderProcess {

  // the token that ends a message of the reader process on its error stream
  private static final String EOT = "\u0004";
  private static final long CHECK_FOR_ERROR_TIME = 500;

  private static volatile long timeoutMillis = 30000;

  // the executable, used to create the reader process
  private final File readerFile;

  /**
   * Represents the commandline process automatically created.
   */
  private Process process;

  /**
   * Catches error messages of the commandline process.
   */
  private StreamConsumer streamConsumer;

  /**
   * Creates processes from reader exectuable on demand;
   */
  private final ProcessStarter processStarter;


  /**
   * Constructor.
   * @param readerFile the reader executable
   * @param processStarter creates the reader process
   */
  public ProcessReportReader( File readerFile, ProcessStarter processStarter ) {
    this.readerFile = readerFile;
    this.processStarter = processStarter;
  }

  /**
   * Call start method before using this instance.
   * @param reportFile The report to be converted.
   * @throws ReportException If an error occured while converting the report
   */
  @Override
  public synchronized byte[] convert( File reportFile ) throws ReportException
  {
    if( process == null )
      throw new IllegalStateException( "[ReportReader] Must call start first!" );

    ReportConversionTask task = new ReportConversionTask( reportFile, process.getOutputStream(), process.getInputStream() );
    Thread convertTask = new Thread( task, "Report Conversion" );
    convertTask.start();
    int timeoutCounter = 0;
    try {
      while( timeoutCounter < timeoutMillis ) {
        String errorMsg = streamConsumer.getStreamContents();
        if( errorMsg.length() > 1 && errorMsg.endsWith( EOT ) ) {
          convertTask.interrupt();
          int l = errorMsg.length() - 1;
          errorMsg = errorMsg.substring( 0, l );
          throw ReportExceptionFactory.createReportException( ErrorCode.ReportReaderConversionFailed, reportFile.getPath(), errorMsg );
        }
        try {
          if( !task.isDone() ) {
            convertTask.join( CHECK_FOR_ERROR_TIME );
          } else {
            if( errorMsg.endsWith( EOT ) ) {
              break;
            }
            if( task.getError() != null ) {
              break;
            }
            wait( CHECK_FOR_ERROR_TIME );
          }
        }
        catch( InterruptedException e ) {
          BaseUtils.printStackTrace( e );
        }
        timeoutCounter += CHECK_FOR_ERROR_TIME;
      }
    }
    finally {
      streamConsumer.clearStreamContents();
    }
    // reader dead or hang.
    if( !task.isDone() ) {
      stop();
      try {
        start();
      } catch( IOException e ) {
        convertTask.interrupt();
        throw ReportExceptionFactory.createReportExceptionWithCause( e );
      }
      throw ReportExceptionFactory.createReportException( ErrorCode.ReportReaderConversionFailed, reportFile.getPath(), "Unknown" );
    }
    if( task.getError() != null ) {
      throw task.getError();
    }
    return task.getResult();
  }

  /**
   * @return true when the reportreader process is alive.
   */
  @Override
  public synchronized boolean isRunning()
  {
    return (process != null) && (streamConsumer != null) && (streamConsumer.isRunning());
  }

  /**
   * Starts the reportreader. Afterwards you can call {@link #convert(File)} multiple times.
   * @throws IOException if could not start a reportreader process
   */
  @Override
  public synchronized void start() throws IOException {
    // check if the old process should running 
    if( process != null ) {
      try {
        process.exitValue();
      } catch( IllegalThreadStateException e ) {
        // the old process still exists
        throw new IllegalStateException( "Report Reader already running!" );
      }
    }
    process = processStarter.startProcess( readerFile.toString() );
    streamConsumer = new StreamConsumer( process.getErrorStream(), 0, "ReportReaderStreamConsumer" );
    streamConsumer.setDaemon( true );
    streamConsumer.start();
  }

  @Override
  public synchronized void stop() {
    if( process == null ) {
      return;
    }
    process.destroy();
    process = null;
  }

  /**
   * Change the maximum time to wait for reportreader process
   * @param timeout the timeout in millis
   */
  static void setTimeout( long timeout ) {
    timeoutMillis = timeout;
  }
}
