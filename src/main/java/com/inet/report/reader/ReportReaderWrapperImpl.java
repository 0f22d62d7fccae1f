package com.inet.report.reader;

import com.inet.lib.io.StreamConsumer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.IOException;

/**
 * Wraps the real ReportReader.exe, calling it and reading/writing from/to it.
 *
 */
public class ReportReaderWrapperImpl implements ReportReaderWrapper {

    private final File reportReaderExe;
    private Process reportReaderProcess;
    private StreamConsumer errorConsumer;
    private final static String EOT = "\u0004";
    private final static long CHECK_FOR_ERROR_TIME = 500;
    private static volatile long timeout = 30000; // timeout in millis
    private final InetProcessBuilder processBuilder;

    /**
     * Creates the wrapper.
     *
     * @param reportReaderExe reference to the actual ReportReader.exe
     * @param processBuilder the ProcessBuilder to use for starting the process
     */
    public ReportReaderWrapperImpl(File reportReaderExe, InetProcessBuilder processBuilder) {
        this.reportReaderExe = reportReaderExe;
        this.processBuilder = processBuilder;
    }

    /**
     * @see com.inet.report.reader.ReportReaderWrapper#convert(java.io.File)
     */
    public synchronized byte[] convert(File file) throws ReportException {
        if (reportReaderProcess == null) {
            throw new IllegalStateException("[ReportReader] Must call start first!");
        }

        // With a new thread we can check for an error, that can occur.
        // it also doesn't block.
        ReportConversion reportConversion = new ReportConversion(file, reportReaderProcess.getOutputStream(), reportReaderProcess.getInputStream());
        Thread convertThread = new Thread(reportConversion, "Report Conversion");
        convertThread.start();

        int waitTime = 0;
        try {
            while (waitTime < timeout) {
                String errorMessage = errorConsumer.getStreamContents();
                // If a message is written on ErrorOut, we throw an exception.
                // The conversion process has failed.
                if (errorMessage.length() > 1 && errorMessage.endsWith(EOT)) {
                    convertThread.interrupt();
                    throw ReportExceptionFactory.createReportException(ErrorCode.ReportReaderConversionFailed, file.getPath(), errorMessage.substring(0, errorMessage.length() - 1));
                }
                // the conversion thread is finished, if result is set, return it.
                try {
                    if (!reportConversion.isDone()) {
                        convertThread.join(CHECK_FOR_ERROR_TIME); // wake up after CHECK_FOR_ERROR_TIME ms
                    } else {
                        // stop waiting once the error stream contains the EOT or the conversion stored an exception,
                        // otherwise wait a little for the StreamConsumer
                        if (errorMessage.endsWith(EOT) || reportConversion.getStoredException() != null) {
                            break;
                        }
                        Thread.sleep(CHECK_FOR_ERROR_TIME);
                        if (!errorConsumer.getStreamContents().endsWith(EOT)) {
                            // no error was reported, the conversion was successful
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    BaseUtils.printStackTrace(e);
                }
                waitTime += CHECK_FOR_ERROR_TIME;
            }
        } finally {
            // clear the error messages before return.
            errorConsumer.clearStreamContents();
        }
        if (!reportConversion.isDone()) {
            // Stop the report reader process.
            stop();
            // restart
            try {
                start();
            } catch (IOException ioe) {
                convertThread.interrupt();
                throw ReportExceptionFactory.createReportExceptionWithCause(ioe);
            }
            throw ReportExceptionFactory.createReportException(ErrorCode.ReportReaderConversionFailed, file.getPath(), "Unknown");
        }
        // if an exception is stored in the conversion command, throw it.
        if (reportConversion.getStoredException() != null) {
            throw reportConversion.getStoredException();
        }

        return reportConversion.getResult();
    }

    @Override
    public synchronized boolean isRunning() {
        return reportReaderProcess != null && errorConsumer != null && errorConsumer.isRunning();
    }

    /**
     * @see com.inet.report.reader.ReportReaderWrapper#start()
     */
    public synchronized void start() throws IOException {
        // check if the process is running
        if (reportReaderProcess != null) {
            try {
                // throws an exception if the process is still running
                reportReaderProcess.exitValue();
            } catch (IllegalThreadStateException e) {
                throw new IllegalStateException("Report Reader already running!");
            }
        }
        reportReaderProcess = processBuilder.start(reportReaderExe.toString());

        errorConsumer = new StreamConsumer(reportReaderProcess.getErrorStream(), 0, "ReportReaderStreamConsumer");
        errorConsumer.setDaemon(true);
        errorConsumer.start();
    }

    /**
     * @see com.inet.report.reader.ReportReaderWrapper#stop()
     */
    public void stop() {
        if (reportReaderProcess == null) {
            return;
        }
        reportReaderProcess.destroy();
        reportReaderProcess = null;
        // The stream consumer must be stopped also.
        if (errorConsumer != null) {
            BaseUtils.stopThread(errorConsumer);
        }
    }

    /**
     * Test method to set a shorter timeout.
     * @param newTimeout the timeout in ms to wait for a process
     */
    static void setTimeout(long newTimeout) {
        timeout = newTimeout;
    }
}
