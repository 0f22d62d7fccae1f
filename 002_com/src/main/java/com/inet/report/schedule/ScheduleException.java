package com.inet.report.schedule;

/**
 * This error gets thrown whenever any type of important error occurs during
 * schedule execution. It carries an error code and optionally a list of error
 * messages and a cause.
 */
public final class ScheduleException extends Exception {

    /**
     * Held only here and never passed to Throwable, so getCause() does not return it; only
     * toString shows it.
     */
    private Throwable cause = null;

    private String[] errorMessages = new String[0];

    private String errorCode = null;

    /**
     * Constructs a new ScheduleException with the specified detail message, cause and error code.
     * 
     * @param message the detail message (which is saved for later retrieval by the getMessage()
     *            method).
     * @param cause the cause
     * @param errorCode the error code
     */
    public ScheduleException(String message, Throwable cause, String errorCode) {
        this(message, errorCode);
        this.cause = cause;
    }

    public ScheduleException(String[] errors, String code) {
        // "ERROR" is a fixed message; the details are in errorMessages.
        this("ERROR", code);
        errorMessages = errors;
    }

    public ScheduleException(String error, String code) {
        super(error);
        errorCode = code;
    }

    public String toString() {
        String rv = super.toString();
        // The code is appended only when set, and the cause goes on a following line.
        if (errorCode != null) {
            rv += "[errorNumber=" + errorCode + "]";
        }

        if (cause != null) {
            rv += "\ncaused by:\n" + cause.toString();
        }
        return rv;
    }

    public String[] getErrorMessages() {
        return errorMessages;
    }

    public String getErrorCode() {
        return errorCode;
    }

}
