/*
 * Checks an SMTP setup by sending one test message through the inherited send method and turning
 * the outcome into a MailServerProbeResult. The chainable setters fill in host, ports,
 * credentials, encryption and target address, and probe() reads them all, so every setter must be
 * called before probe(). probe() swaps the thread's context class loader for the duration of the
 * attempt, maps exceptions to result statuses, and relies on authenticationFailedHook to spot
 * servers that insist on STARTTLS.
 */
package com.inet.report.mail;

import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.report.BaseUtils;
import com.inet.report.mail.MailServerProbeResult.Status;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

/**
 * Probe the state of a SMTP/POP3 configuration
 */
public class MailServerProbe extends BaseEmail {

    private static final String SUBJECT = "Validation email from i-net Clear Reports";

    private String smtpHost;

    private int smtpPort;

    private MailAuthenticationMethod authenticationMethod;

    private String user;

    private String password;

    private String pop3Host;

    private int pop3Port;

    /**
     * Defaults to NONE, which is also the only value for which authenticationFailedHook retries
     * with STARTTLS.
     */
    private MailEncryption encryption = MailEncryption.NONE;

    private String email;

    /**
     * @param smtpHost
     *            the smtp host / ip
     * @return the probe
     */
    public MailServerProbe setSmtpHost( String smtpHost ) {
        this.smtpHost = smtpHost;
        return this;
    }

    /**
     * @param smtpPort
     *            the smtp port to use
     * @return the probe
     */
    public MailServerProbe setSmtpPort( int smtpPort ) {
        this.smtpPort = smtpPort;
        return this;
    }

    /**
     * @param authentication
     *            the method to use
     * @return the probe
     */
    public MailServerProbe setAuthenticationMethod( MailAuthenticationMethod authentication ) {
        this.authenticationMethod = authentication;
        return this;
    }

    /**
     * @param user
     *            the login name
     * @return the probe
     */
    public MailServerProbe setUser( String user ) {
        this.user = user;
        return this;
    }

    /**
     * @param password
     *            the login password
     * @return the probe
     */
    public MailServerProbe setPassword( String password ) {
        this.password = password;
        return this;
    }

    /**
     * @param pop3Host
     *            the pop3 host
     * @return the probe
     */
    public MailServerProbe setPop3Host( String pop3Host ) {
        this.pop3Host = pop3Host;
        return this;
    }

    /**
     * @param pop3Port
     *            the pop3 port to use
     * @return the probe
     */
    public MailServerProbe setPop3Port( int pop3Port ) {
        this.pop3Port = pop3Port;
        return this;
    }

    /**
     * @param encryption
     *            the encryption to use
     * @return the probe
     */
    public MailServerProbe setEncryption( MailEncryption encryption ) {
        this.encryption = encryption;
        return this;
    }

    /**
     * @param email
     *            the target email
     * @return the probe
     */
    public MailServerProbe setEmail( String email ) {
        this.email = email;
        return this;
    }

    /**
     * Perform the validation
     *
     * @return the result
     */
    public MailServerProbeResult probe() {
        // The context class loader is switched to the loader of Session and restored in the
        // finally block; a SecurityException on either switch is only logged, so the probe still
        // runs with whatever loader is current.
        ClassLoader coreClassLoader = Session.class.getClassLoader();
        Thread currentThread = Thread.currentThread();
        ClassLoader oldContextClassLoader = currentThread.getContextClassLoader();
        try {
            currentThread.setContextClassLoader( coreClassLoader );
        } catch( SecurityException ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
        }
        try {
            // A null or empty host is reported as UNKNOWN_HOST_SMTP without any connection
            // attempt.
            if( smtpHost == null || smtpHost.isEmpty() ) {
                return new MailServerProbeResult( Status.UNKNOWN_HOST_SMTP, "SMTP host not set" );
            }
            // getTo parses the email setting; if it yields no address the probe stops here,
            // otherwise only the first address is used as recipient.
            InternetAddress[] recipients = getTo();
            if( recipients == null || recipients.length == 0 ) {
                return new MailServerProbeResult( Status.INVALID_SENDER, "Sender is empty." );
            }
            // Ports are passed as text, so a port never set goes out as "0". A
            // MailServerProbeResult returned by send is passed through as is; any other return
            // value counts as OK.
            Object[] result =
                new Object[] { send( smtpHost, Integer.toString( smtpPort ), pop3Host, Integer.toString( pop3Port ), authenticationMethod, encryption, user, password, recipients[0] ) };
            if( result[0] instanceof MailServerProbeResult ) {
                return (MailServerProbeResult)result[0];
            }
            return new MailServerProbeResult( Status.OK );
        } catch( NoSuchProviderException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Mail probe failure: " + ex );
            }
            return new MailServerProbeResult( Status.INTERNAL_FAILURE, StringFunctions.getUserFriendlyErrorMessage( ex ) );
        } catch( MessagingException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Mail probe failure: " + ex );
            }
            // check if we can resolve the host name
            try {
                // A successful name lookup means the host exists, so the failure is reported as
                // LOGIN_FAILURE_SMTP with the send error; a failed lookup yields UNKNOWN_HOST_SMTP
                // with the lookup error instead.
                InetAddress.getByName( smtpHost );
                return new MailServerProbeResult( Status.LOGIN_FAILURE_SMTP, StringFunctions.getUserFriendlyErrorMessage( ex ) );
            } catch( UnknownHostException uhe ) {
                return new MailServerProbeResult( Status.UNKNOWN_HOST_SMTP, StringFunctions.getUserFriendlyErrorMessage( uhe ) );
            }
        } finally {
            try {
                currentThread.setContextClassLoader( oldContextClassLoader );
            } catch( SecurityException ex ) {
                if( BaseUtils.isError() ) {
                    BaseUtils.error( ex );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object authenticationFailedHook( AuthenticationFailedException e, Transport transport, Session session, Properties properties )
        throws AuthenticationFailedException {
        // With no encryption configured, the failed transport is closed and a new session is
        // opened with STARTTLS enabled; if the same host, port and credentials then connect, the
        // server needs STARTTLS and STARTTLS_REQUIRED is returned. Any error during this retry
        // falls through to rethrowing the original exception.
        if( encryption == MailEncryption.NONE ) {
            try {
                transport.close();
                // This writes into the Properties object passed in, so the caller sees the
                // STARTTLS flag afterwards.
                properties.put( "mail.smtp.starttls.enable", "true" );
                session = Session.getInstance( properties, null );
                transport = session.getTransport( "smtp" );
                transport.connect( smtpHost, smtpPort, user, password );
                return new MailServerProbeResult( Status.STARTTLS_REQUIRED );
            } catch( MessagingException ignore ) {
                // ignore it
            }
        }
        throw e;
    }

    /**
     * @return SUBJECT
     */
    @Override
    protected String getSubject() {
        return SUBJECT;
    }

    /**
     * @return addresses
     */
    @Override
    protected InternetAddress[] getTo() {
        // The address list comes from the single email setting, parsed with the config logger for
        // any messages.
        return getAddresses( email, getLogger() );
    }

    /**
     * @return a static message
     */
    @Override
    protected String getMessage() {
        return "This is a test email from i-net Clear Reports.";
    }

    /**
     * @return the config logger
     */
    @Override
    protected Logger getLogger() {
        return LogManager.getConfigLogger();
    }

}
