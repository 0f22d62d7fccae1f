package com.inet.report.mail;

/**
 * The result of a {@link MailServerProbe}: the status and, for a failure, a message that describes it.
 */
public class MailServerProbeResult {

    /**
     * The outcome of a probe.
     */
    public enum Status {
        /**
         * The test was successful. (successful connection)
         */
        OK,

        /**
         * pop3 host name could not be resolved
         */
        UNKNOWN_HOST_POP3,

        /**
         * smtp host name could not be resolved
         */
        UNKNOWN_HOST_SMTP,

        /**
         * Login at pop3 failed
         */
        LOGIN_FAILURE_POP3,

        /**
         * Login at smtp failed
         */
        LOGIN_FAILURE_SMTP,

        /**
         * The sender address is invalid
         */
        INVALID_SENDER,

        /**
         * The login was refused on the plain connection but accepted with STARTTLS
         */
        STARTTLS_REQUIRED,

        /**
         * Critical internal failure
         */
        INTERNAL_FAILURE;
    }

    private final Status status;

    private final String message;

    /**
     * @param status the status
     */
    public MailServerProbeResult( Status status ) {
        this( status, null );
    }

    /**
     * @param status the status
     * @param message the message that describes a failure or null
     */
    public MailServerProbeResult( Status status, String message ) {
        this.status = status;
        this.message = message;
    }

    /**
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @return the message that describes a failure, can be null
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message == null ? status.name() : status + ": " + message;
    }
}
