package com.inet.report.schedule;

/**
 * ScheduleException is a generic exception for exceptions on processing scheduled
 * tasks - editing tasks, updating schedules and processing actions. It contains a
 * readable cause and an error code. 
 * 
 */
public final class ScheduleException extends Exception {

    /**
     * The exception that is cause for this <CODE>ScheduleException</CODE>.
     */
    private Throwable cause = null;

    /**
     * When it is not possible to initialize an internal error, 
     * multiple error messages can be added to be shown by the ErrorDialog.
     */
    private String[] errorMessages = new String[0];

    private String errorCode = null;

    /**
     * Constructor for a ScheduleException with an unique number for reference to
     * the root cause of this exception.
     * @param terminateMsg The cause that lead to this exception.
     * @param cause Another exception that is the cause.
     * @param errorCode The unique number to find the problem area.
     */
    public ScheduleException(String terminateMsg, Throwable cause, String errorCode) {
        // The cause is kept in this class's own field and shown by toString.
        this(terminateMsg, errorCode);

        this.cause = cause;
    }
    
    /**
     * Constructor for a ScheduleException with a String array of error messages.
     * @param errorMessages Any number of messages printed to the user.
     * @param errorCode The unique number to find the problem area.
     */
    public ScheduleException(String[] errorMessages, String errorCode) {
        // The generic message is used when the details are carried in the message array.
        this("ERROR", errorCode); //$NON-NLS-1$
        
        // Replaces the empty default, so getErrorMessages returns whatever array was passed.
        this.errorMessages = errorMessages;
    }

    /**
     * Constructor for a ScheduleException with an error message and unique number
     * for referencing the root cause of this exception.
     * @param message The message that should printed.
     * @param errorCode The unique number to find the problem area.
     */
    public ScheduleException(String message, String errorCode) {
        super(message);
        
        this.errorCode = errorCode;
    }
    
    @Override
    public String toString() {
        String ret = super.toString();
        // The code is appended only when set, e.g. "...[errorNumber=SE0060]".
        if (errorCode != null) {
            ret += "[errorNumber=" + errorCode + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The cause follows on its own lines after the main message.
        if (cause != null) {
            ret += "\ncaused by:\n"; //$NON-NLS-1$
            ret += cause.toString();
        }
        return ret;
    }
    
    public String[] getErrorMessages() {
        return errorMessages;
    }

    public String getErrorCode() {
        return errorCode;
    }
    
}
