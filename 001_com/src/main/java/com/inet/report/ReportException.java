package com.inet.report;

import com.inet.error.HasErrorCode;

/**
 * Descriptions {@link ReportException}s can be safely serialized with serialization.
 */
public class ReportException extends Exception implements HasErrorCode {

    /**
     * @deprecated please use {@link HasErrorCode#getErrorCode()}
     */
    @Deprecated
    public int messageId = 0;

    /**
     * @deprecated please use {@link Throwable#getMessage()}
     */
    @Deprecated
    public String msg;

    /**
     * Create a {@link ReportException}.
     * 
     * @param msg The error message
     * @param messageId The message-id
     */
    public ReportException( String msg, int messageId ) {
        super( msg );
        this.msg = msg;
        this.messageId = messageId;
    }

    @Override
    public String toString() {
        // A negative messageId is printed as a warning, zero or more as an error.
        if( messageId >= 0 ) {
            return "Report Error [" + messageId + "] " + msg;
        } else {
            return "Report Warning [" + messageId + "] " + msg;
        }
    }

    public ReportException setCause( Throwable cause ) {
        // initCause may be called only once per Throwable; returning this lets it be chained after
        // construction.
        super.initCause( cause );
        return this;
    }

    /**
     * @return the error code
     */
    @Override
    public int getErrorCode() {
        return messageId;
    }
}
