package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.error.HasErrorCode;

/**
 * This class represents an Exception from the Report API.
 */
@PublicApi
public class ReportException extends Exception implements HasErrorCode {

    /**
     * The sign decides toString: zero or positive reads as an error, negative as a warning.
     */
    private int errorCode = 0;

    /**
     * Internally used to constructs an <code>ReportException</code> with the specified
     * detail message and error code.
     * @param message the detailed message.
     * @param errorCode the error code.
     */
    public ReportException( final String message, final int errorCode ) {
        super( message );
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Example: code -3 with message "x" gives "Report Warning [-3] x".
        if( errorCode >= 0 ) {
            return "Report Error [" + errorCode + "] " + this.getMessage();
        }
        return "Report Warning [" + errorCode + "] " + this.getMessage();
    }

    /**
     * Sets the underlying <code>Throwable</code> of this exception.
     * @param cause the cause of this exception
     * @return the ReportException
     * @deprecated use initCause(cause) directly
     */
    @Deprecated
    public ReportException setCause( final Throwable cause ) {
        // initCause throws IllegalStateException if a cause has already been set.
        initCause( cause );
        return this;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
