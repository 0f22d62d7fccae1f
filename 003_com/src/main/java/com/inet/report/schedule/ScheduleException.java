package com.inet.report.schedule;

/**
 * Simple exception for scheduler package
 */
public final class ScheduleException extends Exception {

    private static final long serialVersionUID = 4569678432752186744L;

    /**
     * The cause
     */
    private Throwable cause = null;

    /**
     * The array of error messages
     *
     * @serial
     */
    private String[] errorMessages = new String[0];

    /**
     * The error code
     *
     * @serial
     */
    private String errorCode = null;

    /**
     * Creates a new ScheduleException
     *
     * @param message   String
     * @param c         Throwable
     * @param errorCode String
     */
    public ScheduleException( String message, Throwable c, String errorCode ) {
        // The cause is kept in an own field, so getCause of Throwable does not return it; only
        // toString shows it.
        this( message, errorCode );
        cause = c;
    }

    /**
     * Creates a new ScheduleException
     *
     * @param messages  String[]
     * @param errorCode String
     */
    public ScheduleException( String[] messages, String errorCode ) {
        // Multi-message form; the base message is fixed to "ERROR" and the details are only in
        // getErrorMessages.
        this( "ERROR", errorCode );
        errorMessages = messages;
    }

    /**
     * Creates a new ScheduleException
     *
     * @param message   String
     * @param errorCode String
     */
    public ScheduleException( String message, String errorCode ) {
        super( message );
        this.errorCode = errorCode;
    }

    /**
     * Returns this ScheduleException as a String
     *
     * @return String
     */
    @Override
    public String toString() {
        String text = super.toString();

        if( errorCode != null ) {
            // Appends the code after the standard class and message text, for example "...:
            // ERROR[errorNumber=SE0053]".
            text += "[errorNumber=" + errorCode + "]";
        }

        if( cause != null ) {
            text += "\ncaused by:\n" + cause.toString();
        }

        return text;
    }

    /**
     * Get the array of error messages
     *
     * @return String[]
     */
    public String[] getErrorMessages() {
        return errorMessages;
    }

    /**
     * Get the error code
     *
     * @return String
     */
    public String getErrorCode() {
        return errorCode;
    }

}
