package com.inet.report.error;

import com.inet.config.ConfigValue;
import com.inet.error.HasErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogLevel;
import com.inet.logging.LoggingAppender;
import com.inet.logging.LoggingEvent;
import com.inet.logging.SourceDescription;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * An appender, called by the logging interface to process log events.
 */
class ErrorLogAppender implements LoggingAppender
{
	private Map<Object, RepeatCounter> pendingCounters = new ConcurrentHashMap<Object, RepeatCounter>();

	private WeakHashMap<Object, ErrorEmail> emailBySource = new WeakHashMap<Object, ErrorEmail>();

	private final static ConfigValue<ExcludeList> excludedErrors = new ConfigValue<ExcludeList>(
			ErrorHandlerServerPlugin.KEY_EXCLUDED );

	/**
	 * Append an event to the log. If the event is according to the configuration, an email is sent.
	 * 
	 * @param event to append
	 */
	@Override
	public void append( @Nonnull LoggingEvent event )
	{
		try
		{
			LogLevel level = event.getLevel();
			// Lower level values are more severe: with threshold 1, only events whose level value
			// is 0 or 1 pass.
			if( level.getValue() > ErrorHandlerServerPlugin.logLevelValue.get().intValue() )
			{
				return;
			}

			// Errors raised while sending would otherwise be logged under this module and trigger
			// further emails in a loop.
			if( "ErrHdl".equals( event.getModule() ) )
			{
				return; // ignore own log messages
			}

			Object message = event.getMessage();

			if( message == null )
			{
				return;
			}

			// Throwables and coded errors pass at any level up to the threshold; plain messages
			// only at ERROR or FATAL.
			if( !( message instanceof Throwable || message instanceof HasErrorCode ) )
			{
				switch( level )
				{
				case ERROR:
				case FATAL:
					break;
				default:
					return; // ignore other messages
				}
			}

			// Test if repeat and exclude errors
			int errorCode;
			Object key;
			if( message instanceof HasErrorCode )
			{
				errorCode = ( (HasErrorCode)message ).getErrorCode();
				// A negative error code opts the event out of notification entirely.
				if( errorCode < 0 )
				{
					return;
				}
				// Events are grouped for repeat counting by error code, by exception class, or by
				// message text, in that order of preference.
				key = errorCode;
			}
			else if( message instanceof Throwable )
			{
				errorCode = 0;
				key = message.getClass();
			}
			else
			{
				errorCode = 0;
				key = message.toString();
			}

			// Exclusion is by error code only, so uncoded errors, which use 0, are excluded only
			// if 0 is listed.
			if( excludedErrors.get().contains( errorCode ) )
			{
				return;
			}

			// The first occurrence of a key always sends; later ones send only once the repeat
			// interval has passed.
			RepeatCounter counter = pendingCounters.get( key );
			if( counter == null )
			{
				counter = new RepeatCounter();
				pendingCounters.put( key, counter );
			}
			else
			{
				// if no email is required return
				if( !counter.shouldNotify() )
				{
					return;
				}
			}

			Object sourceObject = null;
			Properties properties = null;

			SourceDescription sourceDescription = event.getSourceDescription();
			if( sourceDescription != null )
			{
				sourceObject = sourceDescription.getSource();
				if( sourceObject != null )
				{
					// The weak map sends at most one email per source object while that object is
					// still reachable.
					synchronized( emailBySource )
					{
						if( emailBySource.get( sourceObject ) != null )
						{
							return; // Already sent
						}
					}
				}
				properties = sourceDescription.getProperties();
			}

			HttpServletRequest request = SessionStore.getHttpServletRequest();
			if( request != null )
			{
				if( properties == null )
				{
					properties = new Properties();
				}
				// Reading the request URL may fail outside an active request; the failure only
				// skips this property.
				try
				{
					properties.setProperty( "RequestURL", String.valueOf( request.getRequestURL() ) );
				}
				catch( Throwable ignore )
				{
				}
			}

			// The count includes occurrences suppressed since the last email, so "(5)" means five
			// occurrences of this key so far.
			ErrorEmail email = new ErrorEmail( errorCode, counter.getCount(), message, properties, describeUser( request ) );
			if( sourceObject != null )
			{
				synchronized( emailBySource )
				{
					emailBySource.put( sourceObject, email );
				}
			}

			sendInBackground( email );

		}
		catch( Throwable exc )
		{
			ErrorHandlerServerPlugin.logger.error( exc );
		}
	}

	/**
	 * Send the email in a daemon thread.
	 * 
	 * @param email the email to send
	 */
	void sendInBackground( ErrorEmail email )
	{
		// Sending runs on a daemon thread so logging is not delayed by mail delivery and the
		// thread does not keep the JVM alive.
		Thread t = new Thread( email, "Error Email" );
		t.setDaemon( true );
		t.start();
	}

	/**
	 * Describe the current user by display name or by the client address.
	 * 
	 * @param request the current request, may be null
	 * @return the user description
	 */
	@Nonnull
	private static String describeUser( @Nullable HttpServletRequest request )
	{
		UserAccount account = UserManager.getInstance().getCurrentUserAccount();
		String userName = null;
		if( account != null )
		{
			userName = account.getDisplayName();
		}
		if( userName == null || userName.isEmpty() )
		{
			String address = null;
			if( request != null )
			{
				// The forwarded header is preferred over the socket address; with no request the
				// text ends in "null".
				address = request.getHeader( "X-Forwarded-For" );
				if( address == null )
				{
					address = request.getRemoteAddr();
				}
			}
			userName = "Anonymous user from " + address;
		}
		return userName;
	}
}
