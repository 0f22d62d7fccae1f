package com.inet.report.reader;

import com.inet.lib.io.StreamConsumer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.IOException;

public class ProcessReportReader implements ReportReader
{
    private final static long TIMEOUT = 30 * 1000;//30 Seconds before we give up

    private static volatile long timeoutMillis = TIMEOUT;

    private final File reportFile;
    private Process process;
    private StreamConsumer errorConsumer;
    final private ProcessLauncher launcher;

    /**
     * Creates a new ProcessReportReader that launches the specified
     * ReportReader executable
     *
     * @param reportFile     the ReportReader executable
     * @param launcher       ProcessLauncher responsible for launching the executable
     */
    public ProcessReportReader( File reportFile, ProcessLauncher launcher )
    {
        this.reportFile = reportFile;
        this.launcher = launcher;
    }



    /**
     * Converts the specified report with the ReportReader.
     *
     * @param reportFile the report that has to be converted.
     * @return the converted report as byte-array
     * @throws ReportException if the conversion fails
     */
    @Override
    public synchronized byte[] convert( File reportFile ) throws ReportException
    {
        if( process == null )
        {
            throw new IllegalStateException( "[ReportReader] Must call start first!" );
        }

        // Make the conversion in a thread so we can kill the thread if the process gets stuck in the conversion
        ReportConversionTask conversion = new ReportConversionTask( reportFile, process.getOutputStream(),
                                                                    process.getInputStream() );
        Thread conversionThread = new Thread( conversion, "Report Conversion" );
        conversionThread.start();

        int waitedMillis = 0;
        try
        {
            while( waitedMillis < timeoutMillis )
            {
                String errorString = errorConsumer.getStreamContents();

                if( errorString.length() > 1 && errorString.endsWith( "\u0004" ) )
                {
                    conversionThread.interrupt();
                    throw ReportExceptionFactory.createReportException( ErrorCode.ReportReaderConversionFailed, reportFile.getPath(),
                                                                        errorString.substring( 0, errorString.length() - 1 ) );
                }

                try
                {
                    if( !conversion.isDone() )
                    {
                        conversionThread.join( 500 ); // That makes the loop to run 60 times (30 seconds) at max!
                    }
                    else if( errorString.endsWith( "\u0004" ) || conversion.getError() != null )
                    {
                        break;
                    }
                    else
                    {
                        // Waiting to give the ReportReader a chance to write the error before we return
                        Thread.sleep( 500 );
                        if( !errorConsumer.getStreamContents().endsWith( "\u0004" ) )
                        {
                            break;
                        }
                    }
                }
                catch( InterruptedException e )
                {
                    BaseUtils.printStackTrace( e );
                }
                waitedMillis += 500;
            }
        }
        finally
        {// Clear the errorstream
            errorConsumer.clearStreamContents();
        }
        if( !conversion.isDone() )
        {
            stop();
            try
            {
                start();
            }
            catch( IOException e )
            {
                conversionThread.interrupt();
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
            throw ReportExceptionFactory.createReportException( ErrorCode.ReportReaderConversionFailed, reportFile.getPath(), "Unknown" );
        }

        if( conversion.getError() != null )
        {
            throw conversion.getError();
        }

        return conversion.getResult();
    }

    /**
     * Checks if the ReportReader is running;
     *
     * @return true if the process and its error stream consumer are running
     */
    @Override
    public synchronized boolean isRunning()
    {
        return process != null && errorConsumer != null && errorConsumer.isRunning();
    }

    /**
     * Starts the ReportReader and creates the external process
     *
     * @throws IOException if the process can not be started
     */
    @Override
    public synchronized void start() throws IOException
    {
        if( process != null )
        {
            try
            {
                //This is just to see if "process" is in a state where it could
                //conceivably be running again...
                process.exitValue();
            }
            catch( IllegalThreadStateException ex )
            {
                throw new IllegalStateException( "Report Reader already running!" );
            }
        }
        process = launcher.launch( reportFile.toString() );
        errorConsumer = new StreamConsumer( process.getErrorStream(), 0, "ReportReaderStreamConsumer" );
        errorConsumer.setDaemon( true );
        errorConsumer.start();
    }

    /**
     * Closes the external process and waits for the streamconsumers ending
     */
    @Override
    public void stop()
    {
        if( process == null )
        {
            return;
        }
        process.destroy();
        process = null;
        if( errorConsumer != null )
        {
            BaseUtils.waitForThreadEnd( errorConsumer );
        }
    }
}
