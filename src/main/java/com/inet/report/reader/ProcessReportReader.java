package com.inet.report.reader;

import com.inet.lib.io.StreamConsumer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.IOException;

/**
 * A ReportReader that converts reports in a sub process. The sub process is
 * created with a {@link ProcessStarter}. A conversion waits up to 30 seconds
 * for the result.
 *
 */
public class ProcessReportReader implements ReportReader {

    private static volatile long timeoutMillis = 30000;

    private final File reportFile;

    private Process process;

    private StreamConsumer errorStreamConsumer;

    private final ProcessStarter processStarter;

    /**
     * Creates a {@link ProcessReportReader} object to use.
     * <p>
     * Note, the process start is not done within this constructor. After
     * creating the object you must call {@link #start()} to do this.
     *
     * @param reportFile the file of the process that does the conversion
     * @param processStarter the process starter to be used for process creation
     *
     * @see #convert(File)
     */
    public ProcessReportReader( File reportFile, ProcessStarter processStarter ) {
        this.reportFile = reportFile;
        this.processStarter = processStarter;
    }

    /**
     * Converts the report given by parameter. The conversion is done by the
     * sub-process in an additional thread.
     */
    @Override
    public synchronized byte[] convert( File sourceFile ) throws ReportException {
        if( process == null ) {
            throw new IllegalStateException( "[ReportReader] Must call start first!" );
        }

        ReportConversionTask convTask;
        convTask = new ReportConversionTask( sourceFile, process.getOutputStream(), process.getInputStream() );
        Thread convThread = new Thread( convTask, "Report Conversion" );
        convThread.start();

        try {
            for( int timePassed = 0; timePassed < timeoutMillis; timePassed += 500 ) {
                // Check & Handle the case of error on the ErrorStream
                String errorStreamContents = errorStreamConsumer.getStreamContents();
                if( errorStreamContents.length() > 1 && errorStreamContents.endsWith( "\u0004" ) ) {
                    /*
                     * Reader has indicated a failure converting this file.
                     * Throw exception.
                     */
                    convThread.interrupt();

                    throw ReportExceptionFactory.createReportException( ErrorCode.ReportReaderConversionFailed, sourceFile.getPath(), errorStreamContents.substring(
                            0,
                            errorStreamContents.length() - 1 ));
                }

                try {
                    if( !convTask.isDone() ) {
                        convThread.join( 500 );
                    } else {
                        // when a conversion error is known, we do not wait until timeout occur
                        if( errorStreamContents.endsWith( "\u0004" ) || convTask.getConversionError() != null ) {
                            // exit the loop now
                            break;
                        }
                        // Expecting that shortly we will see an error in the ErrorStream
                        Thread.sleep( 500 );
                        if( !errorStreamConsumer.getStreamContents().endsWith( "\u0004" ) ) {
                            // no error was reported, the conversion was successful
                            break;
                        }
                    }
                } catch( InterruptedException ie ) {
                    BaseUtils.printStackTrace( ie );
                }
            }
        } finally {
            // keep the amount of data in the error stream buffer minimal
            errorStreamConsumer.clearStreamContents();
        }

        if( !convTask.isDone() ) {
            stop();
            try {
                start();
            } catch( IOException ioe ) {
                convThread.interrupt();

                throw ReportExceptionFactory.createReportExceptionWithCause( ioe );
            }

            throw ReportExceptionFactory.createReportException( ErrorCode.ReportReaderConversionFailed, sourceFile.getPath(), "Unknown" );
        }

        /*
         * Check on errors and take according action.
         */
        if( convTask.getConversionError() != null ) {
            throw convTask.getConversionError();
        }
        return convTask.getResultBytes();
    }

    /**
     * @return true if report reader is ready for conversion
     */
    @Override
    public synchronized boolean isRunning() {
        return (process != null) && (errorStreamConsumer != null) && errorStreamConsumer.isRunning();
    }

    /**
     * Starts the sub-process used for conversion.
     *
     * @throws IOException if start failed
     */
    @Override
    public synchronized void start() throws IOException {

        if( process != null ) {
            try {
                process.exitValue();
            } catch( IllegalThreadStateException iise ) {
                // the process has not terminated yet
                throw new IllegalStateException( "Report Reader already running!" );
            }
        }

        process = processStarter.startProcess( reportFile.toString() );
        errorStreamConsumer = new StreamConsumer( process.getErrorStream(), 0, "ReportReaderStreamConsumer" );
        errorStreamConsumer.setDaemon( true );
        errorStreamConsumer.start();
    }

    /**
     * Stops the report reader and destroys the sub-process. It can be
     * started again with {@link #start()}.
     */
    @Override
    public void stop() {
        if( process == null ) {
            return;
        }

        process.destroy();
        process = null;

        StreamConsumer ec = errorStreamConsumer;
        if( ec != null ) {
            BaseUtils.stopThread( ec );
        }
    }
}
