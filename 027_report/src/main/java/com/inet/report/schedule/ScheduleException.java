/*
 * Checked exception for scheduling failures that carries an error code and either one message with
 * an optional cause or a list of error messages under the fixed message "ERROR".
 */
package com.inet.report.schedule;

public final class ScheduleException extends Exception {
    /**
     * Kept here rather than passed to Exception, so only toString reports it.
     */
    private Throwable cause = null;
    private String errorCode = null;
    /**
     * Defaults to an empty array, so getErrorMessages returns null only if null was passed in.
     */
    private String[] errorMessages = new String[0];

    public ScheduleException(String message, Throwable cause, String errorCode) {
        this(message, errorCode);
        this.cause = cause;
    }

    public ScheduleException(String[] errorMessages, String errorCode) {
        this("ERROR", errorCode);
        this.errorMessages = errorMessages;
    }

    public ScheduleException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Appends the code and the cause to the default text; a message m with code SE0044 gives the
     * class name followed by ": m[errorNumber=SE0044]".
     */
    public final String toString() {
        String str = super.toString();
        if (this.errorCode != null) {
            str = new StringBuffer().append(str).append("[errorNumber=").append(this.errorCode).append("]").toString();
        }
        if (this.cause != null) {
            str = new StringBuffer().append(str).append("\ncaused by:\n").append(this.cause.toString()).toString();
        }
        return str;
    }

    public final String[] getErrorMessages() {
        return this.errorMessages;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }
}
