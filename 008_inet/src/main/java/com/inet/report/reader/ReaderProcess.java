package com.inet.report.reader;

import com.inet.lib.io.StreamConsumer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;

import java.io.File;
import java.io.IOException;

/**
 * Report Reader Class
 */
public class ReaderProcess implements ReportReader {

    private static volatile long TIMEOUT_MS = 30000;

    private final File reportFile;

    private Process process;

    private StreamConsumer errorConsumer;

    private final ProcessStarter launcher;

    public ReaderProcess( File reportFile, ProcessStarter launcher ) {
        this.reportFile = reportFile;
        this.launcher = launcher;
    }

    public synchronized byte[] convert( File loadReportFile ) throws ReportException {
        if( process == null ) {
            throw new IllegalStateException( "[ReportReader] Must call start first!" );
        }
        // Start a task in a new thread, as read/write is not interruptable
        ConversionTask conversionTask = new ConversionTask( loadReportFile, process.getOutputStream(), process
                .getInputStream() );
        Thread conversionThread = new Thread( conversionTask, "Report Conversion" );
        conversionThread.start();
        long timeout = 0;
        try {
            while( timeout < TIMEOUT_MS ) {
                String errorMessages = errorConsumer.getStreamContents();
                if( errorMessages.length() > 1 && errorMessages.endsWith( "\u0004" ) ) {
                    conversionThread.interrupt();
                    throw ReportExceptions.createExceptionForMessage( "[ReportReader] "
                            + errorMessages.substring( 0, errorMessages.length() - 1 ) );
                }

                try {
                    if( conversionTask.isDone() ) {
                        if( errorMessages.endsWith( "\u0004" ) || conversionTask.getError() != null ) {
                            break;
                        }
                        Thread.sleep( 500 );
                        if( !errorConsumer.getStreamContents().endsWith( "\u0004" ) ) {
                            break;
                        }
                    } else {
                        conversionThread.join( 500 );
                    }
                } catch( InterruptedException e ) {
                    BaseUtils.logException( e );
                }
                timeout += 500;
            }
        } finally {
            errorConsumer.clearStreamContents();
        }

        if( !conversionTask.isDone() ) {
            stop();
            try {
                start();
            } catch( IOException e ) {
                conversionThread.interrupt();
                throw ReportExceptions.wrapExceptionNoContext( e );
            }
            throw ReportExceptions.createExceptionForMessage( "[ReportReader] could not convert report - problem with ReportReader. Restarting ReportReader..." );
        }
        if( conversionTask.getError() != null ) {
            throw conversionTask.getError();
        }
        return conversionTask.getResult();
    }

    public synchronized boolean isRunning() {
        return process != null && errorConsumer != null && errorConsumer.isRunning();
    }

    public synchronized void start() throws IOException {
        if( process != null ) {
            try {
                process.exitValue();
            } catch( IllegalThreadStateException e ) {
                throw new IllegalStateException( "Report Reader already running!" );
            }	// Process not stopped.
        }
        process = launcher.startProcess( reportFile.toString() );

        errorConsumer = new StreamConsumer( process.getErrorStream(), 0 );
        errorConsumer.setDaemon( true );
        errorConsumer.start();
    }

    public synchronized void stop() {
        if( process == null ) {
            return;
        }
        process.destroy();
        process = null;
    }
}
