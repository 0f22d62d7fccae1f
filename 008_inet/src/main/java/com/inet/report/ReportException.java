package com.inet.report;

/**
 * This exception is thrown when something goes wrong with the report on runtime. <P> Use getErrorCode
 * to get the id of the error.
 *
 */
public class ReportException extends Exception {

    // MEMBERS
    /**
     * The message for this exception.
     */
    public String msg;
    /**
     * The id given to this exeption.
     */
    public int messageId = 0;

    /**
     * Create this exception using a message.
     *
     * @param msg       The reason for this exception.
     * @param messageId The Id of the error message.
     */
    public ReportException(String msg, int messageId) {
        super(msg);
        this.msg = msg;
        this.messageId = messageId;
    }

    public ReportException setCause(Throwable e) {
        super.initCause(e);
        return this;
    }

    /**
     * Get this exception as a string.
     *
     * @return a string representation of this exception.
     */
    @Override
    public String toString() {
        if (messageId >= 0) {
            return "Report Error [" + messageId + "] " + msg;
        } else {
            return "Report Warning [" + messageId + "] " + msg;
        }
    }

    // PUBLIC METHODS
    /**
     * Get the id of this exception.
     *
     * @return the id given to this exception.
     */
    public int getErrorCode() {
        return messageId;
    }
}
