package com.inet.report;

import java.io.IOException;

/**
 * The ReportWrapperException wraps an exception which is not a report exception.
 */
public class ReportWrapperException extends ReportException {

    /**
     * Constructor.
     * 
     * @param ex The IOException to wrap.
     */
    public ReportWrapperException(IOException ex) {
        // The report number is always 0 here. The message is copied from ex, so it is null when ex
        // has none.
        super(ex.getMessage(), 0);
        setCause(ex);
    }

    /**
     * Constructor to process wrapped standard exceptions
     *
     * @param msg The exception message.
     * @param reportNumber The number of the report for multi report engines.
     * @param cause the wrapped exception
     */
    public ReportWrapperException(String msg, int reportNumber, Throwable cause) {
        super(msg, reportNumber);
        setCause(cause);
    }

}
