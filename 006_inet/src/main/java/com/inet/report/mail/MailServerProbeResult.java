package com.inet.report.mail;

/**
 * The result of a {@link MailServerProbe}.
 *
 */
public enum MailServerProbeResult {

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
     * Critical internal failure
     */
    INTERNAL_FAILURE;
}
