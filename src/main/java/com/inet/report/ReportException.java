package com.inet.report;

import com.inet.error.HasErrorCode;

/**
 * A Report exception is thrown if report creation failed.
 */
public class ReportException extends Exception implements HasErrorCode {

    /**
     * The error code of this report exception.
     *
     * @deprecated see {@link #getErrorCode()}
     */
    @Deprecated
    public int messageId = 0;

    /**
     * The message of this report exception.
     *
     * @deprecated see {@link #toString()}
     */
    @Deprecated
    public String msg;

    /**
     * creates a new ReportException object.
     *
     * @param msg the message for the exception
     * @param messageId a positive error code, or negative for warning
     */
    public ReportException(String msg, int messageId) {
        // The deprecated fields are filled as well, so they match getMessage() and getErrorCode()
        // unless reassigned.
        super(msg);
        this.msg = msg;
        this.messageId = messageId;
    }

    /**
     * returns a String with the error code and the message of this exception.
     *
     * @return the error message
     */
    @Override
    public String toString() {
        // Zero and positive codes print as errors and negative codes as warnings; e.g. -5 gives
        // "Report Warning [-5] msg".
        if (messageId >= 0) {
            return "Report Error [" + messageId + "] " + msg;
        }
        return "Report Warning [" + messageId + "] " + msg;
    }

    /**
     * sets the cause for this exception.
     *
     * @param t the original exception.
     * @return this
     */
    public ReportException setCause(Throwable t) {
        // Throwable.initCause throws IllegalStateException if a cause is already set, so this
        // works only once per exception. It returns this so it can be used directly in a throw
        // statement.
        super.initCause(t);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCode() {
        return messageId;
    }
}
