/*
 * Builds the HTML notification mail that ErrorLogAppender sends for a logged error. The subject,
 * the recipients and the body are computed when the mail base class asks for them. The body comes
 * from an HTML template with placeholders, found under the configured start page location, or else
 * the copy bundled beside this class. Host name, version and application name are read once at
 * class load, while recipients, template and log file are read from their config values on each
 * mail.
 */
package com.inet.report.error;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.Logger;
import com.inet.mail.BaseEmail;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * Email with the report of an error.
 */
public class ErrorEmail extends BaseEmail
{
    /**
     * Parentheses are added here so the {ServerLog} placeholder becomes either nothing or text
     * such as "(server.log)".
     */
    private static final ConfigValue<String> serverLogConfig = new ConfigValue<String>( ConfigKey.LOG_FILE )
    {
        // A null or empty value is stored as the empty string; for example "logs/app.log" is
        // stored as "(logs/app.log)".
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // enclose a non empty log file in brackets
            if( strValue == null || strValue.isEmpty() )
            {
                super.setValue( "" );
            }
            else
            {
                super.setValue( "(" + strValue + ")" );
            }

        }
    };

    /**
     * Parses the comma-free raw config string of the errorhandler.to key into addresses through
     * ErrorEmail.getAddresses, reporting problems to the plugin logger.
     */
    private static final ConfigValue<InternetAddress[]> toConfig = new ConfigValue<InternetAddress[]>( ErrorHandlerServerPlugin.KEY_TO )
    {

        protected InternetAddress[] parseAddresses( @Nonnull String string ) throws IllegalArgumentException
        {
            return ErrorEmail.getAddresses( string, ErrorHandlerServerPlugin.LOGGER );
        }

        // The config value stores whatever convert returns, so the cached value is the parsed
        // InternetAddress array and not the raw string.
        @Override
        protected Object convert( @Nonnull String string ) throws IllegalArgumentException
        {
            return parseAddresses( string );
        }
    };

    private static final String canonicalHost;

    private static final String VERSION;

    private static final String applicationName;

    /**
     * Runs once when the class loads; any Throwable from the host lookup is logged and an empty
     * host is used so that the class still loads.
     */
    static
    {
        String canonicalHostName;
        try
        {
            canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch( Throwable e )
        {
            canonicalHostName = "";
            ErrorHandlerServerPlugin.LOGGER.error( e );
        }
        // HTML-encoded once here because it is only ever inserted into the HTML body.
        canonicalHost = StringFunctions.encodeHTML( canonicalHostName );
        // The version of the server
        ApplicationDescription applicationDescription = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        VERSION = applicationDescription.getVersion().toString();
        applicationName = applicationDescription.getApplicationName();
    }

    /**
     * Resolves the template URL from the start page location, falling back to the resource bundled
     * with this class.
     */
    private static final ConfigValue<URL> startPageConfig = new ConfigValue<URL>( ConfigKey.STARTPAGE_LOCATION )
    {
        protected URL resolveStartPage( @Nonnull String startPageProperty ) throws IllegalArgumentException
        {
            // An empty location becomes the relative path "startpage/", which then goes through
            // the same URL steps as a configured value.
            if( startPageProperty.length() == 0 )
            {
                startPageProperty = "startpage/";
            }
            // The name of the template message
            String name = "ErrorEmail.html";
            // A German default locale selects the German template; every other language uses the
            // base template.
            if( "de".equals( Locale.getDefault().getLanguage() ) )
            {
                name = "ErrorEmail_de.html";
            }
            // the base to the template
            String root = startPageProperty.replace( '\\', '/' ).trim();
            // the URL for the template
            URL url;
            // The value is first tried as an absolute URL; a plain path fails with
            // MalformedURLException and is retried as a file URL.
            try
            {
                url = new URL( root );
            }
            catch( MalformedURLException e )
            {
                try
                {
                    url = new URL( "file", null, root );
                }
                catch( MalformedURLException e1 )
                {
                    url = null;
                }
            }
            if( url != null )
            {
                try
                {
                    // The name is resolved relative to the root, so a root without a trailing
                    // slash loses its last segment: "file:/srv/startpage" gives
                    // "file:/srv/ErrorEmail.html".
                    URL ret = new URL( url, name );
                    // check if template is readable
                    ret.openStream().close();
                    return ret;
                }
                catch( Exception ex )
                {
                    // ignore it
                }
            }
            // if an invalid property value is set use the default
            return ErrorEmail.class.getResource( name );
        }

        @Override
        protected Object convert( @Nonnull String string ) throws IllegalArgumentException
        {
            return resolveStartPage( string );
        }
    };

    /**
     * 0 when the logged message carried no error code.
     */
    private final int errorCode;

    /**
     * Either a Throwable, whose stack trace goes into the body, or any other object, which is
     * rendered with String.valueOf.
     */
    private final Object error;

    @Nullable
    private final Properties props;

    private final String userName;

    /**
     * How often the error has occurred, as counted by its RepeatLimiter; it appears in the
     * subject.
     */
    private final int count;

    /**
     * Package-private; ErrorLogAppender creates one instance per mail it sends.
     */
    ErrorEmail( int errorCode, int count, Object error, @Nullable Properties props, @Nonnull String userName )
    {
        this.errorCode = errorCode;
        this.count = count;
        this.error = error;
        this.props = props;
        this.userName = userName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSubject()
    {
        //Subject of the message
        return applicationName + " error: #" + errorCode + " (" + count + ')';
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected InternetAddress[] getTo()
    {
        // Read on each call, so a change to the recipient list applies to the next mail.
        return toConfig.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMessage() throws MessagingException
    {
        try
        {
            // Open the template InputStream and read the message from it
            InputStream is = startPageConfig.get().openStream();
            // The whole template is read as UTF-8 before any placeholder is replaced.
            String message = new String( IOFunctions.readBytes( is ), StringFunctions.UTF8 );
            is.close();
            // Each placeholder is replaced in the order of this chain. User name, version, error
            // text and table are HTML-encoded. {ApplicationNameUrl} gets URL-parameter encoding,
            // and {ApplicationName} and {ServerLog} are inserted as the config returns them.
            return message.replace( "{code}", Integer.toString( errorCode ) ).replace( "{version}", StringFunctions.encodeHTML( VERSION ) ).replace( "{UserName}",
                                                                                                                                                    StringFunctions.encodeHTML( userName ) ).replace( "{UserProperties}",
                                                                                                                                                                                                      buildPropertiesTable() ).replace( "{error}",
                                                                                                                                                                                                                                        getError() ).replace( "{ApplicationName}",
                                                                                                                                                                                                                                                              applicationName ).replace( "{ApplicationNameUrl}",
                                                                                                                                                                                                                                                                                         EncodingFunctions.encodeUrlParameter( applicationName ) ).replace( "{hostname}",
                                                                                                                                                                                                                                                                                                                                                            canonicalHost ).replace( "{ServerLog}",
                                                                                                                                                                                                                                                                                                                                                                                     serverLogConfig.get() );
        }
        catch( IOException e )
        {
            // The IOException is kept as the cause so the mail code and its logger see the
            // original failure.
            throw (MessagingException)new MessagingException( e.getMessage() ).initCause( e );
        }
    }

    @Nonnull
    private String buildPropertiesTable()
    {
        // The text is HTML-encoded, so the mail shows "<not available>" literally instead of
        // treating it as a tag.
        if( props == null || props.isEmpty() )
        {
            return StringFunctions.encodeHTML( "<not available>" );
        }
        StringBuilder html = new StringBuilder();
        html.append( "<table><tr><th>key</th><th>value<th></tr>\n" );
        // One row is written per property, in the map's iteration order; keys and values pass
        // through String.valueOf before encoding.
        for( Map.Entry<Object, Object> entry : props.entrySet() )
        {
            html.append( "<tr><td>" ).append( StringFunctions.encodeHTML( String.valueOf( entry.getKey() ) ) );
            html.append( "</td><td>" ).append( StringFunctions.encodeHTML( String.valueOf( entry.getValue() ) ) ).append( "</col></tr>" );
        }
        html.append( "</table>\n" );
        return html.toString();
    }

    @Nonnull
    private String getError()
    {
        // For a Throwable, the printed stack trace includes the exception's causes, which gives
        // more detail than its message alone.
        String error = this.error instanceof Throwable ? toString( (Throwable)this.error ) : String.valueOf( this.error );
        return StringFunctions.encodeHTML( error );
    }

    private String toString( Throwable exception )
    {
        StringWriter wr = new StringWriter();
        exception.printStackTrace( new PrintWriter( wr ) );
        return wr.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Logger getLogger()
    {
        // This logger's module is "ErrHdl", and ErrorLogAppender drops events from that module, so
        // a failing mail does not trigger another mail.
        return ErrorHandlerServerPlugin.LOGGER;
    }

}
