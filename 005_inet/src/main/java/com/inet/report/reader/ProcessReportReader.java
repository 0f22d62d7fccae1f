package com.inet.report.reader;

import com.inet.lib.io.StreamConsumer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.thread.ThreadUtils;

import java.io.File;
import java.io.IOException;

/**
 * Report reader that converts reports with the help of an external process.
 */
public class ProcessReportReader implements ReportReader {

    private static volatile long timeoutMillis = 30 * 1000;

    private final File file;

    private Process process;

    private StreamConsumer errorConsumer;

    private final ProcessStarter starter;

    /**
     * Creates a new {@link ProcessReportReader} that reads data from a specified process.
     *
     * @param file
     *            the report reader executable, this will be passed to the process starter
     * @param starter
     *            the process starter, that creates the report reader process and is used to start up the report
     *            reader process again
     */
    public ProcessReportReader( File file, ProcessStarter starter ) {
        this.file = file;
        this.starter = starter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized byte[] convert( File fileToConvert ) throws ReportException {
        if( process == null ) {
            throw new IllegalStateException( "[ReportReader] Must call start first!" );
        }

        ConversionTask runnable = new ConversionTask( fileToConvert, process.getOutputStream(), process.getInputStream() );
        Thread thread = new Thread( runnable, "Report Conversion" );
        thread.start();

        // Request conversion response and wait for it both from stdout and stderr
        try {
            for( int i = 0; i < timeoutMillis; i += 500 ) {
                String errorMessage = errorConsumer.getStreamContents();
                if( errorMessage.length() > 1 && errorMessage.endsWith( "\u0004" ) ) {
                    thread.interrupt();

                    throw ReportExceptionFactory.createReportException( ReportErrorCode.ReportReaderConversionFailed, fileToConvert.getPath(),
                                                                        errorMessage.substring( 0, errorMessage.length() - 1 ) );
                }

                try {
                    if( !runnable.isDone() ) {
                        thread.join( 500 );
                    } else if( !errorMessage.endsWith( "\u0004" ) && runnable.getError() == null ) {
                        Thread.sleep( 500 );
                        if( !errorConsumer.getStreamContents().endsWith( "\u0004" ) ) {
                            break;
                        }
                    } else {
                        break;
                    }
                } catch( InterruptedException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        } finally {
            // clear the collected error output
            errorConsumer.clearStreamContents();
        }
        // restart the report reader if the conversion did not finish in time
        if( !runnable.isDone() ) {
            stop();
            try {
                start();
            } catch( IOException ex ) {
                thread.interrupt();
                throw ReportExceptionFactory.createReportExceptionWithCause( ex );
            }
            throw ReportExceptionFactory.createReportException( ReportErrorCode.ReportReaderConversionFailed, fileToConvert.getPath(), "Unknown" );
        } else if( runnable.getError() != null ) {
            throw runnable.getError();
        }

        return runnable.getResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isRunning() {
        return process != null && errorConsumer != null && errorConsumer.isRunning();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void start() throws IOException {
        if( process != null ) {
            try {
                process.exitValue();
            } catch( IllegalThreadStateException e ) {
                throw new IllegalStateException( "Report Reader already running!" );
            }
        }

        process = starter.startProcess( file.toString() );
        errorConsumer = new StreamConsumer( process.getErrorStream(), 0, "ReportReaderStreamConsumer" );
        errorConsumer.setDaemon( true );
        errorConsumer.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        if( process == null ) {
            return;
        }
        process.destroy();
        process = null;
        StreamConsumer consumer = errorConsumer;
        if( consumer != null ) {
            ThreadUtils.stopThread( consumer );
        }
    }

}
