/*
 * Builds the subject, recipient list and HTML body of a notification mail for one logged error,
 * which the BaseEmail superclass then sends. Host name, version and application name are computed
 * once per class load and shared by every instance. getMessage opens a template, preferring a
 * persisted copy over a bundled, locale-picked resource, and fills its placeholders from the
 * instance fields and two static configuration caches.
 */
package com.inet.report.error;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.Logger;
import com.inet.report.mail.BaseEmail;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * Builds an error email and sends it.
 */
public class ErrorEmail extends BaseEmail
{

    /**
     * Gets the actual server log to make it available in the message.
     */
    private static final ConfigValue<String> logFileSetting = new ConfigValue<String>( ConfigKey.LOG_FILE )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // A null or empty log file setting becomes the empty string, so the {ServerLog}
            // placeholder simply disappears.
            if( strValue == null || strValue.isEmpty() )
            {
                super.setValue( "" );
            }
            else
            {
                // A set value is wrapped in parentheses, e.g. "server.log" is stored as
                // "(server.log)".
                super.setValue( "(" + strValue + ")" );
            }
        }
    };

    /**
     * Cache for recipients
     */
    private static final ConfigValue<InternetAddress[]> recipients = new ConfigValue<InternetAddress[]>( ErrorHandlerServerPlugin.KEY_TO )
    {
        protected InternetAddress[] parseRecipients( @Nonnull String string ) throws IllegalArgumentException
        {
            // The raw recipient string is parsed by getAddresses, with the plugin's logger passed
            // along.
            return getAddresses( string, ErrorHandlerServerPlugin.LOGGER );
        }

        @Override
        protected InternetAddress[] convert( @Nonnull String string ) throws IllegalArgumentException
        {
            // Each conversion of the configured string goes through parseRecipients, so the cached
            // value is the parsed address array.
            return parseRecipients( string );
        }
    };

    private final int errorCode;

    private final int count;

    /**
     * Either a Throwable, rendered as its stack trace, or any other object, rendered with
     * String.valueOf.
     */
    private final Object error;

    @Nullable
    private final Properties props;

    private final String userName;

    /**
     * Stored already HTML-encoded, so getMessage inserts it without further escaping.
     */
    private static final String hostname;

    /**
     * The version of the current server.
     */
    private static final String VERSION;

    /** the name of the current application. */
    private static final String applicationName;

    /**
     * Determines the host name, the version and the application name once.
     */
    static
    {
        String generatedHostName;
        try
        {
            generatedHostName = java.net.InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch( Throwable t )
        {
            generatedHostName = "";
            ErrorHandlerServerPlugin.LOGGER.error( t );
        }
        hostname = StringFunctions.encodeHTML( generatedHostName );

        ApplicationDescription applicationDescription = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        VERSION = applicationDescription.getVersion().toString();
        applicationName = applicationDescription.getApplicationName();
    }

    /**
     * Generate the error email and prepare for sending it.
     *
     * @param code the error code to be shown in the mail
     * @param count the number of occurrences of this error
     * @param error the error object itself
     * @param props properties supplied by the source for the error
     * @param userName name of the user that caused the error
     */
    ErrorEmail( int code, int count, Object error, @Nullable Properties props, @Nonnull String userName )
    {
        this.errorCode = code;
        this.count = count;
        this.error = error;
        this.props = props;
        this.userName = userName;
    }

    @Override
    protected String getSubject()
    {
        // For example, code 12 and count 3 give "<application> error: #12 (3)".
        return applicationName + " error: #" + errorCode + " (" + count + ')';
    }

    @Override
    protected InternetAddress[] getTo()
    {
        return recipients.get();
    }

    private InputStream openTemplate()
    {
        // A persisted template at this path takes precedence over both bundled templates.
        InputStream in = Persistence.getInstance().resolve( "error/ErrorEmail.html" ).getInputStream();
        if( in != null )
        {
            return in;
        }
        String name = "ErrorEmail.html";
        // Only German gets its own bundled template; every other default language uses the plain
        // one.
        if( "de".equals( Locale.getDefault().getLanguage() ) )
        {
            name = "ErrorEmail_de.html";
        }
        return ErrorEmail.class.getResourceAsStream( name );
    }

    @Override
    protected String getMessage() throws MessagingException
    {
        try
        {
            InputStream in = openTemplate();
            String html = IOFunctions.readString( in, StandardCharsets.UTF_8 );
            in.close();
            // The user name, version, user properties and error text are HTML-encoded before
            // insertion. The application name is inserted raw, and URL-encoded only for
            // {ApplicationNameUrl}.
            return html.replace( "{code}", Integer.toString( errorCode ) )
                    .replace( "{version}", StringFunctions.encodeHTML( VERSION ) )
                    .replace( "{UserName}", StringFunctions.encodeHTML( userName ) )
                    .replace( "{UserProperties}", buildUserProperties() )
                    .replace( "{error}", getError() )
                    .replace( "{ApplicationName}", applicationName )
                    .replace( "{ApplicationNameUrl}", EncodingFunctions.encodeUrlParameter( applicationName ) )
                    .replace( "{hostname}", hostname )
                    .replace( "{ServerLog}", logFileSetting.get() );
        }
        catch( IOException e )
        {
            // The IOException becomes the cause, so callers only have to handle
            // MessagingException.
            throw (MessagingException)new MessagingException( e.getMessage() ).initCause( e );
        }
    }

    @Nonnull
    private String buildUserProperties()
    {
        if( props == null || props.isEmpty() )
        {
            // When no properties are present, the literal text "<not available>" is shown, escaped
            // so that it is not read as markup.
            return StringFunctions.encodeHTML( "<not available>" );
        }
        StringBuilder userPropertiesBuilder = new StringBuilder();
        userPropertiesBuilder.append( "<table><tr><th>key</th><th>value<th></tr>\n" );
        // Properties is a Hashtable, so rows appear in hash order rather than in insertion order.
        for( Map.Entry<Object, Object> entry : props.entrySet() )
        {

            // String.valueOf lets non-string keys and values, or null values, still render before
            // they are encoded.
            String key = StringFunctions.encodeHTML( String.valueOf( entry.getKey() ) );
            userPropertiesBuilder.append( "<tr><td>" ).append( key );
            String value = StringFunctions.encodeHTML( String.valueOf( entry.getValue() ) );
            userPropertiesBuilder.append( "</td><td>" ).append( value ).append( "</col></tr>" );
        }
        userPropertiesBuilder.append( "</table>\n" );
        return userPropertiesBuilder.toString();
    }

    @Nonnull
    private String getError()
    {
        String text;
        if( error instanceof Throwable )
        {
            // The printed stack trace includes the cause chain and any suppressed exceptions.
            StringWriter sw = new StringWriter();
            ((Throwable)error).printStackTrace( new PrintWriter( sw ) );
            text = sw.toString();
        }
        else
        {
            text = String.valueOf( error );
        }
        // The error text is encoded so that characters in messages or stack traces cannot form
        // HTML in the mail.
        return StringFunctions.encodeHTML( text );
    }

    @Override
    protected Logger getLogger()
    {
        return ErrorHandlerServerPlugin.LOGGER;
    }
}
