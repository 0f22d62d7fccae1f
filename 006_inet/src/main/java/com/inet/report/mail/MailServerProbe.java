package com.inet.report.mail;

import com.inet.report.BaseUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

/**
 * A class to test a mail server configuration.
 * 
 * It tries all necessary connections to the mail server using the given props.
 */
public class MailServerProbe {

    private String smtpHost;

    private int smtpPort;

    private MailAuthenticationMethod authenticationMethod;

    private String user;

    private String password;

    private String pop3Host;

    private int pop3Port;



    /**
     * @param smtpHost the smtpHost to set
     * @return this instance
     */
    public MailServerProbe setSmtpHost( String smtpHost ) {
        this.smtpHost = smtpHost;
        return this;
    }

    /**
     * @param smtpPort the smtpPort to set
     * @return this instance
     */
    public MailServerProbe setSmtpPort( int smtpPort ) {
        this.smtpPort = smtpPort;
        return this;
    }

    /**
     * @param authenticationMethod the authenticationMethod to set
     * @return this instance
     */
    public MailServerProbe setAuthenticationMethod( MailAuthenticationMethod authenticationMethod ) {
        this.authenticationMethod = authenticationMethod;
        return this;
    }

    /**
     * @param user the user to set
     * @return this instance
     */
    public MailServerProbe setUser( String user ) {
        this.user = user;
        return this;
    }

    /**
     * @param password the password to set
     * @return this instance
     */
    public MailServerProbe setPassword( String password ) {
        this.password = password;
        return this;
    }

    /**
     * @param pop3Host the pop3Host to set
     * @return this instance
     */
    public MailServerProbe setPop3Host( String pop3Host ) {
        this.pop3Host = pop3Host;
        return this;
    }

    /**
     * @param pop3Port the pop3Port to set
     * @return this instance
     */
    public MailServerProbe setPop3Port( int pop3Port ) {
        this.pop3Port = pop3Port;
        return this;
    }

    /**
     * Connect to the configured mail server and return a result.
     * 
     * @return a value that tells if and where it went wrong
     */
    public MailServerProbeResult probe() {
        // use the class loader of the mail API as context class loader while probing
        ClassLoader orig = javax.mail.Session.class.getClassLoader();
        Thread thread = Thread.currentThread();
        ClassLoader def = thread.getContextClassLoader();

        try {
            try {
                thread.setContextClassLoader( orig );
            } catch( SecurityException e ) {
                // A failure to switch the loader is only logged; the probe still runs with the
                // current loader.
                if (BaseUtils.isError()) {
                    BaseUtils.error(e);
                }
            }

            if ( smtpHost == null || smtpHost.isEmpty() ) {
                return MailServerProbeResult.UNKNOWN_HOST_SMTP;
            }
            // The system properties act as defaults, so mail.* settings from the JVM apply unless
            // overridden here.
            Properties props = new Properties( System.getProperties() );
            props.put( "mail.smtp.auth", authenticationMethod == MailAuthenticationMethod.SMTP || authenticationMethod == MailAuthenticationMethod.POP3_AND_SMTP ? "true" : "false" );
            Session session = Session.getInstance( props, null );
            // POP3 login is attempted only when the method includes POP3 and a non-blank host is
            // given; otherwise the probe goes straight to SMTP.
            if( ( authenticationMethod == MailAuthenticationMethod.POP3 || authenticationMethod == MailAuthenticationMethod.POP3_AND_SMTP ) && pop3Host != null && pop3Host.trim().length() > 0 ) {
                Store store;
                try {
                    store = session.getStore( "pop3" );
                } catch( NoSuchProviderException e1 ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Mail probe failure: " + e1 );
                    }
                    return MailServerProbeResult.INTERNAL_FAILURE;
                }
                try {
                    try {
                        store.connect( pop3Host, pop3Port, user, password );
                    } catch( MessagingException e ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "Mail probe failure: " + e );
                        }
                        try {
                            // When the connect fails but the host name resolves, the failure is
                            // reported as a login problem; an unresolvable name is reported as an
                            // unknown host.
                            InetAddress.getByName( pop3Host );
                            return MailServerProbeResult.LOGIN_FAILURE_POP3;
                        } catch( UnknownHostException e1 ) {
                            // ignore
                        }
                        return MailServerProbeResult.UNKNOWN_HOST_POP3;
                    }
                } finally {
                    try {
                        // Close is also reached after a failed connect and after the early
                        // returns; its errors are ignored so the probe result is preserved.
                        store.close();
                    } catch( MessagingException e ) {
                        // ignore
                    }
                }
            }
            Transport transport;
            try {
                transport = session.getTransport( "smtp" );
            } catch( NoSuchProviderException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Mail probe failure: " + e );
                }
                return MailServerProbeResult.INTERNAL_FAILURE;
            }
            try {
                try {
                    if( authenticationMethod == MailAuthenticationMethod.SMTP || authenticationMethod == MailAuthenticationMethod.POP3_AND_SMTP ) {
                        transport.connect( smtpHost, smtpPort, user, password );
                    } else {
                        // Without SMTP authentication, the connect is made with no credentials,
                        // even if a user and password are set.
                        transport.connect( smtpHost, smtpPort, null, null );
                    }
                    return MailServerProbeResult.OK;
                } catch( MessagingException e ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Mail probe failure: " + e );
                    }
                    try {
                        // Same resolution check as for POP3: a host that resolves means the
                        // connect failed for another reason, reported as a login failure.
                        InetAddress.getByName( smtpHost );
                        return MailServerProbeResult.LOGIN_FAILURE_SMTP;
                    } catch( UnknownHostException e1 ) {
                        // ignore
                    }
                    return MailServerProbeResult.UNKNOWN_HOST_SMTP;
                }
            } finally {
                try {
                    transport.close();
                } catch( MessagingException e ) {
                    // ignore
                }
            }
        } finally {
            try {
                thread.setContextClassLoader( def );
            } catch( SecurityException e ) {
                if (BaseUtils.isError()) {
                    BaseUtils.error(e);
                }
            }
        }
    }
}
