package com.inet.report.mail;

import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Base class to send emails
 */
public abstract class BaseEmail implements Runnable
{

    private static final ConfigValue<String> PROPERTY_SMTP_HOST = new ConfigValue<String>( ConfigKey.MAIL_SMTPHOST );

    /**
     * The SMTP port
     */
    static final ConfigValue<Integer> PROPERTY_SMTP_PORT = new ConfigValue<Integer>( ConfigKey.MAIL_SMTPPORT );

    private static final ConfigValue<String> PROPERTY_POP3_HOST = new ConfigValue<String>( ConfigKey.MAIL_POP3HOST );

    /**
     * The POP3 port
     */
    static final ConfigValue<Integer> PROPERTY_POP3_PORT = new ConfigValue<Integer>( ConfigKey.MAIL_POP3PORT );

    private static final ConfigValue<MailAuthenticationMethod> PROPERTY_EMAIL_AUTHENTICATION = new ConfigValue<MailAuthenticationMethod>(
                                                                                                                            ConfigKey.MAIL_AUTHENTICATION )
                                                                                                {
                                                                                                    @Override
                                                                                                    protected MailAuthenticationMethod convert(
                                                                                                                                                @Nonnull final String value )
                                                                                                        throws IllegalArgumentException
                                                                                                    {
                                                                                                        // the stored value is the numeric id of the method
                                                                                                        return MailAuthenticationMethod.fromID( (Integer)(Object)super.convert( value ) );
                                                                                                    }
                                                                                                };

    private static final ConfigValue<String> PROPERTY_USER = new ConfigValue<String>( ConfigKey.MAIL_USER );

    private static final ConfigValue<MailEncryption> PROPERTY_MAIL_ENCRYPTION = new ConfigValue<MailEncryption>( ConfigKey.MAIL_ENCRYPTION )
    {
        @Override
        protected MailEncryption convert( @Nonnull String value ) throws IllegalArgumentException
        {
            return MailEncryption.valueOfImpl( value );
        }
    };

    private static final ConfigValue<String> PROPERTY_PASSWORD = new ConfigValue<String>( ConfigKey.MAIL_PASSWORD )
    {
        @Override
        protected String convert( @Nonnull String value ) throws IllegalArgumentException
        {
            return BaseUtils.decrypt( value );
        }
    };

    private static final ConfigValue<InternetAddress> PROPERTY_SENDER = new ConfigValue<InternetAddress>( ConfigKey.MAIL_SENDER )
    {
        @Override
        protected InternetAddress convert( @Nonnull String value ) throws IllegalArgumentException
        {
            InternetAddress[] addresses = getAddresses( value, LogManager.getConfigLogger() );
            return addresses == null || addresses.length == 0 ? null : addresses[0];
        }
    };

    /**
     * Converts a string of email adresses delimited with ';' to an array of {@link InternetAddress}.
     *
     * @param addresses the addresses delimited with ';'
     * @param exceptionLogger logger to log catched exceptions
     * @return converted addresses. If the string could not converted at all null will be returned. If the string is
     *         empty 0 length array will be returned e.g. adrr == ""
     */
    protected static InternetAddress[] getAddresses( String addresses, Logger exceptionLogger )
    {
        // Null or blank input gives an empty array, but input with no valid address gives null.
        if( addresses == null || addresses.trim().length() == 0 )
        {
            return new InternetAddress[0];
        }

        ArrayList<InternetAddress> list = new ArrayList<InternetAddress>();
        StringTokenizer st = new StringTokenizer( addresses, ";" );
        while( st.hasMoreTokens() )
        {
            try
            {
                list.add( new InternetAddress( st.nextToken() ) );
            }
            catch( AddressException e )
            {
                // Invalid tokens are logged and skipped, so a partly valid list returns only the
                // valid addresses.
                exceptionLogger.error( e );
            }
        }
        int len = list.size();
        if( len == 0 )
        {
            return null;
        }
        return list.toArray( new InternetAddress[len] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        try
        {
            send();
        }
        catch( Throwable t )
        {
            // Every failure, errors included, is only logged, so a caller of run() never sees a
            // failure.
            getLogger().error( t );
        }
    }

    /**
     * Sends an email with the configured mail settings.
     * @throws MessagingException if sending fails
     */
    public void send() throws MessagingException
    {
        // toString() on the ports throws a NullPointerException if no port is configured.
        send( PROPERTY_SMTP_HOST.get(), PROPERTY_SMTP_PORT.get().toString(), //
              PROPERTY_POP3_HOST.get(), PROPERTY_POP3_PORT.get().toString(), //
              PROPERTY_EMAIL_AUTHENTICATION.get(), PROPERTY_MAIL_ENCRYPTION.get(), //
              PROPERTY_USER.get(), PROPERTY_PASSWORD.get(), PROPERTY_SENDER.get() );
    }

    /**
     * Sends an email.
     *
     * @param smtpHost
     * @param smtpPort
     * @param pop3Host
     * @param pop3Port
     * @param authMethod
     * @param encryption
     * @param user
     * @param password
     * @param sender
     * @return always null
     * @throws MessagingException
     * @see #authenticationFailedHook(AuthenticationFailedException, Transport, Session, Properties)
     */
    protected Object send( String smtpHost, String smtpPort, //
                         String pop3Host, String pop3Port, //
                         MailAuthenticationMethod authMethod, MailEncryption encryption, //
                         String user, String password, InternetAddress sender ) throws MessagingException
    {
        // set the context class loader before the mail library is used
        Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );

        // configuration for java mailing
        Properties prop = new Properties( System.getProperties() );

        // SMTP protocol
        prop.setProperty( "mail.smtp.host", smtpHost );
        // These go into a per-call copy that falls back to the JVM-wide system properties, so
        // other mail sessions in the process are not affected.
        prop.setProperty( "mail.smtp.port", smtpPort );

        // POP3 protocol
        prop.setProperty( "mail.pop3.host", pop3Host );
        prop.setProperty( "mail.pop3.port", pop3Port );

        // Auth is only switched on here; otherwise the system property value, if any, applies.
        if( authMethod == MailAuthenticationMethod.SMTP || authMethod == MailAuthenticationMethod.POP3_AND_SMTP )
        {
            // use smtp auth
            prop.setProperty( "mail.smtp.auth", "true" );
        }
        try
        {
            // If creating the factory fails, sending goes on without the custom SSL socket
            // factory.
            MailSSLSocketFactory sf = new MailSSLSocketFactory();
            prop.put( "mail.smtp.ssl.socketFactory", sf );
        }
        catch( GeneralSecurityException ex )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( ex );
            }
        }
        // Setup Encryption method
        switch( encryption )
        {
            // A null encryption value throws a NullPointerException at this switch.
            case SSL:
                prop.put( "mail.smtp.ssl.enable", "true" );
                break;
            case STARTTLS:
                prop.put( "mail.smtp.starttls.enable", "true" );
                break;
            case NONE:
                break;
        }

        Session session = Session.getInstance( prop, null );

        // POP3 Access
        if( authMethod == MailAuthenticationMethod.POP3 || authMethod == MailAuthenticationMethod.POP3_AND_SMTP )
        {
            try
            {
                // POP3 login happens before SMTP; the store is closed right after login.
                if( pop3Host != null && pop3Host.trim().length() > 0 )
                {
                    // Create pop3 store for password authentication
                    // and open store with login and password Information
                    Store mailStore = session.getStore( "pop3" );
                    mailStore.connect( user, password );
                    mailStore.close();
                }
            }
            catch( Throwable e )
            {
                // errors of the POP3 authentication are ignored and only logged as debug
                getLogger().debug( e );
            }
        }

        // Now we can configure out email message
        MimeMessage message = new MimeMessage( session );


        // Set Subject
        message.setSubject( getSubject(), "UTF-8" );

        if( sender != null )
        {
            message.setFrom( sender );
        }

        // add recipients
        message.addRecipients( Message.RecipientType.TO, getTo() );
        InternetAddress[] cc = getCc();
        if( cc != null )
        {
            message.addRecipients( Message.RecipientType.CC, cc );
        }
        InternetAddress[] bcc = getBcc();
        if( bcc != null )
        {
            message.addRecipients( Message.RecipientType.BCC, bcc );
        }

        // add header if any
        Properties messageProps = getHeaders();
        if( messageProps != null )
        {
            for( Map.Entry<Object, Object> e : messageProps.entrySet() )
            {
                message.setHeader( (String)e.getKey(), (String)e.getValue() );
            }
        }

        // Add Body
        Multipart mp = new MimeMultipart();
        message.setContent( mp );

        MimeBodyPart bp1 = new MimeBodyPart();
        // default HTML
        bp1.setText( getMessage(), "UTF-8", getMessageMime() );
        mp.addBodyPart( bp1 );
        // Called again after the attachments are added, so the final headers cover all parts.
        message.saveChanges();

        // add files if any
        DataSource[] dsa = getFiles();
        if( dsa != null )
        {
            // Add Attachments
            for( int i = 0; i < dsa.length; i++ )
            {
                BodyPart attachment = new MimeBodyPart();
                DataHandler rbctx = new DataHandler( dsa[i] );
                attachment.setDataHandler( rbctx );
                attachment.setFileName( dsa[i].getName() );
                // to use the Attachment as inline object (without to look like
                // a attachment add:
                attachment.setDisposition( Part.INLINE );
                mp.addBodyPart( attachment );
            }
        }

        // Remember to save all changes
        message.saveChanges();

        // Send an email
        Transport transport = session.getTransport( "smtp" );
        try
        {
            if( authMethod == MailAuthenticationMethod.NONE )
            {
                // Connect to a server anonymous.
                transport.connect();
            }
            else
            {
                // Throws {@link AuthenticationFailedException} if fails.
                transport.connect( user, password );
            }
        }
        catch( AuthenticationFailedException e )
        {
            // If the hook returns normally, sending goes on over the transport that failed to
            // connect.
            authenticationFailedHook( e, transport, session, prop );
        }

        // actual sending the email
        transport.sendMessage( message, message.getAllRecipients() );

        // Close connection
        transport.close();
        return null;
    }

    /**
     * Hook called when authentication fails. The default implementation will rethrow the exception. If the hook
     * returns, sending is continued.
     *
     * @param e the exception
     * @param transport the transport which failed to connect
     * @param session the mail session
     * @param properties the mail properties
     * @return return value of the method, it is ignored by the caller
     * @throws AuthenticationFailedException
     * @see #send(String, String, String, String, MailAuthenticationMethod, MailEncryption, String, String, InternetAddress)
     */
    protected Object authenticationFailedHook( AuthenticationFailedException e, Transport transport, Session session, Properties properties ) throws AuthenticationFailedException
    {
        // default implementation
        throw e;
    }

    /**
     * Subclasses should return the logger to log exception which are catched in {@link Runnable#run()}.
     *
     * @return exception logger
     */
    @Nonnull
    protected abstract Logger getLogger();

    /**
     * Return the subject of the email
     *
     * @return email subject
     * @throws MessagingException
     */
    protected abstract String getSubject() throws MessagingException;

    /**
     * Return the TO addresses
     *
     * @return addresses, must not return null.
     * @throws MessagingException
     */
    protected abstract InternetAddress[] getTo() throws MessagingException;

    /**
     * Return the CC addresses
     *
     * @return the addresses, if null nothing is set.
     * @throws MessagingException
     */
    @Nullable
    protected InternetAddress[] getCc() throws MessagingException
    {
        return null;
    }

    /**
     * Return the BCC addresses
     *
     * @return the addresses, if null nothing is set.
     * @throws MessagingException
     */
    @Nullable
    protected InternetAddress[] getBcc() throws MessagingException
    {
        return null;
    }


    /**
     * Return the header properties
     *
     * @return mail properties, may return null.
     */
    @Nullable
    protected Properties getHeaders()
    {
        return null;
    }

    /**
     * Return the mail message
     *
     * @return the message, must not be null
     * @throws MessagingException
     */
    protected abstract String getMessage() throws MessagingException;

    /**
     * Return mime subtype of the message text
     *
     * @return the mime subtype, by default HTML
     * @throws MessagingException
     */
    @Nonnull
    protected String getMessageMime() throws MessagingException
    {
        return "HTML";
    }

    /**
     * Return the mail files
     *
     * @return the files or null
     * @throws MessagingException
     */
    @Nullable
    protected DataSource[] getFiles() throws MessagingException
    {
        return null;
    }

}
