/*
 * Builds and sends the HTML email that reports one logged error. Class-wide values (host name,
 * version, application name, recipient list and log file name) are read once or kept current from
 * configuration, while each instance holds one error's code, occurrence count, source object,
 * optional properties and user description. When BaseEmail asks for the body, getMessage loads a
 * template and fills its placeholders from these values and from the two format helpers. The
 * subject and recipients come from getSubject and getTo.
 */
package com.inet.report.error;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.Logger;
import com.inet.mail.api.BaseEmail;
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
 * Sends an email with the details of an error.
 */
public class ErrorEmail extends BaseEmail
{
	/**
	 * Name of the log file, wrapped in parentheses if set.
	 */
	private static final ConfigValue<String> logFileValue = new ConfigValue<String>( ConfigKey.LOG_FILE )
	{
		@Override
		protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
		{
			// An unset or empty log file name becomes empty, so {ServerLog} in the template is replaced with
			// nothing; otherwise "server.log" becomes "(server.log)".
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
	 * Recipient list read by getTo; the configured string is turned into addresses by
	 * getAddresses, which is given the plugin logger.
	 */
	private static final ConfigValue<InternetAddress[]> toAddresses = new ConfigValue<InternetAddress[]>(
			ErrorHandlerServerPlugin.KEY_TO )
	{
		protected InternetAddress[] parseAddresses( @Nonnull String s ) throws IllegalArgumentException
		{
			return getAddresses( s, ErrorHandlerServerPlugin.logger );
		}

		@Override
		protected Object convert( @Nonnull String s ) throws IllegalArgumentException
		{
			return parseAddresses( s );
		}
	};

	private static final String hostName;

	private static final String version;

	private static final String applicationName;

	private final Object source;

	private final int errorCode;

	private final int errorCount;

	/**
	 * Runs once when the class loads, so all emails share these values. If resolving the local
	 * host fails in any way, the host name becomes empty and the error is logged. The name is
	 * HTML-encoded because it goes into the HTML template unchanged.
	 */
	static
	{
		String hostname;
		try
		{
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch( Throwable e )
		{
			hostname = "";
			ErrorHandlerServerPlugin.logger.error( e );
		}
		hostName = StringFunctions.encodeHTML( hostname );
		ApplicationDescription appDesc = (ApplicationDescription)ServerPluginManager.getInstance().getSingleInstance(
				ApplicationDescription.class );
		version = appDesc.getVersion().toString();
		applicationName = appDesc.getApplicationName();
	}

	@Nullable
	private final Properties properties;

	private final String userName;

	/**
	 * The source is the logged message object, and the error count is how many times its key has
	 * been seen so far.
	 */
	ErrorEmail( int errorCode, int errorCount, Object source, @Nullable Properties propertiesIn, @Nonnull String userName )
	{
		this.errorCode = errorCode;
		this.errorCount = errorCount;
		this.source = source;
		this.properties = propertiesIn;
		this.userName = userName;
	}

	/**
	 * Get the message subject line.
	 * 
	 * @return subject line.
	 */
	@Override
	protected String getSubject()
	{
		// For example, error code 5 seen 3 times gives "<application> error: #5 (3)".
		return applicationName + " error: #" + errorCode + " (" + errorCount + ")";
	}

	/**
	 * Get the email addresses
	 * 
	 * @return array of email addresses
	 */
	@Override
	protected InternetAddress[] getTo()
	{
		return toAddresses.get();
	}

	/**
	 * Open the email template, preferring a customized one from the persistence.
	 * 
	 * @return the template stream
	 */
	private InputStream openTemplate()
	{
		// A template stored in persistence takes priority. Otherwise the bundled resource is used,
		// in its German form when the default locale's language is "de".
		InputStream is = Persistence.getInstance().resolve( "error/ErrorEmail.html" ).getInputStream();
		if( is != null )
		{
			return is;
		}
		String name = "ErrorEmail.html";
		if( "de".equals( Locale.getDefault().getLanguage() ) )
		{
			name = "ErrorEmail_de.html";
		}
		return ErrorEmail.class.getResourceAsStream( name );
	}

	/**
	 * Get the email text message.
	 * 
	 * @return message text.
	 */
	@Override
	protected String getMessage() throws MessagingException
	{
		try
		{
			InputStream body = openTemplate();
			String message = IOFunctions.readString( body, StandardCharsets.UTF_8 );
			body.close();
			// The version and user name are HTML-encoded here, and the two format helpers return
			// text that is already encoded. The host name is encoded once at class load. The
			// application name goes in raw for {ApplicationName} and URL-encoded for
			// {ApplicationNameUrl}.
			return message.replace( "{code}", Integer.toString( errorCode ) ) //
					.replace( "{version}", StringFunctions.encodeHTML( version ) ) //
					.replace( "{UserName}", StringFunctions.encodeHTML( userName ) ) //
					.replace( "{UserProperties}", formatUserProperties() ) //
					.replace( "{error}", formatErrorDetails() ) //
					.replace( "{ApplicationName}", applicationName ) //
					.replace( "{ApplicationNameUrl}", EncodingFunctions.encodeUrlParameter( applicationName ) ) //
					.replace( "{hostname}", hostName ) //
					.replace( "{ServerLog}", logFileValue.get() );
		}
		catch( IOException ex )
		{
			// Keeps the IOException as the cause, so the stack trace of a template read failure is
			// not lost.
			throw (MessagingException)new MessagingException( ex.getMessage() ).initCause( ex );
		}
	}

	@Nonnull
	private String formatUserProperties()
	{
		// A null or empty property set gives the encoded text "<not available>" instead of a
		// table.
		if( properties == null || properties.isEmpty() )
		{
			return StringFunctions.encodeHTML( "<not available>" );
		}
		StringBuilder userProperties = new StringBuilder();
		userProperties.append( "<table><tr><th>key</th><th>value<th></tr>\n" );
		// One row per entry, in Properties iteration order. Keys and values go through
		// String.valueOf and are HTML-encoded before they are added.
		for( Map.Entry<Object, Object> prop : properties.entrySet() )
		{
			String key = StringFunctions.encodeHTML( String.valueOf( prop.getKey() ) );
			userProperties.append( "<tr><td>" ).append( key );
			String value = StringFunctions.encodeHTML( String.valueOf( prop.getValue() ) );
			userProperties.append( "</td><td>" ).append( value ).append( "</col></tr>" );
		}
		userProperties.append( "</table>\n" );
		return userProperties.toString();
	}

	@Nonnull
	private String formatErrorDetails()
	{
		String details;
		// A Throwable contributes its full stack trace. Any other source uses String.valueOf, so a
		// null source shows as "null".
		if( source instanceof Throwable )
		{
			StringWriter sw = new StringWriter();
			( (Throwable)source ).printStackTrace( new PrintWriter( sw ) );
			details = sw.toString();
		}
		else
		{
			details = String.valueOf( source );
		}
		return StringFunctions.encodeHTML( details );
	}

	/**
	 * @see com.inet.mail.api.BaseEmail#getLogger()
	 */
	@Override
	protected Logger getLogger()
	{
		// Uses the same logger as the plugin.
		return ErrorHandlerServerPlugin.logger;
	}
}
