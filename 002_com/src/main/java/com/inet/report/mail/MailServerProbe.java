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
 * Prober for e-mail server (Simple Mail Transfer Protocol and Post Office Protocol v3).
 *
 */
public class MailServerProbe
{

    private String smtpHost;

    private int smtpPort;

    private MailAuthenticationMethod authenticationMethod;

    private String user;

    private String password;

    private String pop3Host;

    private int pop3Port;

    /**
     * Set the host of the Simple Mail Transfer Protocol.
     *
     * @param smtpHost the smtp host name or ip address
     * @return this
     */
    public MailServerProbe setSmtpHost( String smtpHost )
    {
        this.smtpHost = smtpHost;
        return this;
    }

    /**
     * Set the port of the Simple Mail Transfer Protocol.
     *
     * @param smtpPort the port number
     * @return this
     */
    public MailServerProbe setSmtpPort( int smtpPort )
    {
        this.smtpPort = smtpPort;
        return this;
    }

    /**
     * Set the method of authentication.
     *
     * @param authenticationMethod authentication method
     * @return this
     */
    public MailServerProbe setAuthenticationMethod( MailAuthenticationMethod authenticationMethod )
    {
        this.authenticationMethod = authenticationMethod;
        return this;
    }

    /**
     * Set the user name of the account to authenticate the Simple Mail Transfer Protocol and/or Post Office Protocol v3.
     *
     * @param user the user name
     * @return this
     */
    public MailServerProbe setUser( String user )
    {
        this.user = user;
        return this;
    }

    /**
     * Set the password of the account to authenticate the Simple Mail Transfer Protocol and/or Post Office Protocol v3.
     *
     * @param password the password
     * @return this
     */
    public MailServerProbe setPassword( String password )
    {
        this.password = password;
        return this;
    }

    /**
     * Set the host of the Post Office Protocol v3.
     *
     * @param pop3Host the pop3 host name or ip address
     * @return this
     */
    public MailServerProbe setPop3Host( String pop3Host )
    {
        this.pop3Host = pop3Host;
        return this;
    }

    /**
     * Set the port of the Post Office Protocol v3.
     *
     * @param pop3Port the port number
     * @return this
     */
    public MailServerProbe setPop3Port( int pop3Port )
    {
        this.pop3Port = pop3Port;
        return this;
    }

    /**
     * Execute the prober and test the mail configuration.
     *
     * @return the probing result
     */
    public MailServerProbeResult probe()
    {
        ClassLoader classLoader = Session.class.getClassLoader();
        Thread thread = Thread.currentThread();
        ClassLoader ccl = thread.getContextClassLoader();
        try
        {
            thread.setContextClassLoader( classLoader );
        }
        catch( SecurityException e )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( e );
            }
        }
        try
        {
            if( smtpHost == null || smtpHost.isEmpty() )
            {
                return MailServerProbeResult.UNKNOWN_HOST_SMTP;
            }
            Properties props = new Properties( System.getProperties() );
            props.put( "mail.smtp.auth", authenticationMethod == MailAuthenticationMethod.SMTP
                || authenticationMethod == MailAuthenticationMethod.POP3_AND_SMTP ? "true" : "false" );
            Session session = Session.getInstance( props, null );
            if( authenticationMethod == MailAuthenticationMethod.POP3
                || authenticationMethod == MailAuthenticationMethod.POP3_AND_SMTP )
            {
                if( pop3Host != null && pop3Host.trim().length() > 0 )
                {
                    Store pop3;
                    try
                    {
                        pop3 = session.getStore( "pop3" );
                    }
                    catch( NoSuchProviderException e )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "Mail probe failure: " + e );
                        }
                        return MailServerProbeResult.INTERNAL_FAILURE;
                    }
                    try
                    {
                        pop3.connect( pop3Host, pop3Port, user, password );
                    }
                    catch( MessagingException e )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "Mail probe failure: " + e );
                        }
                        try
                        {
                            InetAddress.getByName( pop3Host ); // throws UnknownHostException if the host can not be resolved
                            return MailServerProbeResult.LOGIN_FAILURE_POP3;
                        }
                        catch( UnknownHostException ignored )
                        {
                            return MailServerProbeResult.UNKNOWN_HOST_POP3;
                        }
                    }
                    finally
                    {
                        try
                        {
                            pop3.close();
                        }
                        catch( MessagingException ignored )
                        {
                            // ignore
                        }
                    }
                }
            }

            Transport smtp;
            try
            {
                smtp = session.getTransport( "smtp" );
            }
            catch( NoSuchProviderException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Mail probe failure: " + e );
                }
                return MailServerProbeResult.INTERNAL_FAILURE;
            }
            try
            {
                if( authenticationMethod == MailAuthenticationMethod.SMTP
                    || authenticationMethod == MailAuthenticationMethod.POP3_AND_SMTP )
                {
                    smtp.connect( smtpHost, smtpPort, user, password );
                }
                else
                {
                    smtp.connect( smtpHost, smtpPort, null, null );
                }
                return MailServerProbeResult.OK;
            }
            catch( MessagingException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Mail probe failure: " + e );
                }
                try
                {
                    InetAddress.getByName( smtpHost ); // throws UnknownHostException if the host can not be resolved
                    return MailServerProbeResult.LOGIN_FAILURE_SMTP;
                }
                catch( UnknownHostException ignored )
                {
                    return MailServerProbeResult.UNKNOWN_HOST_SMTP;
                }
            }
            finally
            {
                try
                {
                    smtp.close();
                }
                catch( MessagingException ignored )
                {
                    // ignore
                }
            }
        }
        finally
        {
            try
            {
                thread.setContextClassLoader( ccl );
            }
            catch( SecurityException e )
            {
                if( BaseUtils.isError() )
                {
                    BaseUtils.error( e );
                }
            }
        }
    }
}
