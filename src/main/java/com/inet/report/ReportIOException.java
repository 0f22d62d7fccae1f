package com.inet.report;

import java.io.IOException;

/**
 * Signals that an I/O exception has occurred.
 *
 */
public class ReportIOException extends ReportException{

    /**
     * Constructs a {@code ReportIOException} with the specified detail message and
     * cause.
     * 
     * @param message
     *            The detail message (which is saved for later retrieval by the
     *            {@link #getMessage()} method)
     * @param errorCode
     *            creates a ReportException with an error code
     * 
     * @param cause
     *            The cause (which is saved for later retrieval by the
     *            {@link #getCause()} method).
     */
    public ReportIOException( String message, int errorCode, Throwable cause ) {
        super( message, errorCode );
        // The superclass constructor takes no cause, so it is attached here; Throwable allows
        // initCause only once per exception.
        initCause( cause );
    }

    /**
     * Constructs a {@code ReportIOException} with the specified cause and its
     * detail message.
     * 
     * @param cause
     *            The cause (which is saved for later retrieval by the
     *            {@link #getCause()} method).
     */
    public ReportIOException( IOException cause ) {
        // The error code is always 0; a null cause fails here with a NullPointerException.
        super( cause.getMessage(), 0 );
        initCause( cause );
    }
}
