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

class ErrorLogAppender implements LoggingAppender
{

    /**
     * Keyed by error code, exception class or message text, so each kind of error is throttled
     * separately.
     */
    private Map<Object, ErrorThrottle> throttles = new ConcurrentHashMap<>();

    /**
     * Weakly keyed map. Keys are source objects whose error has been mailed about, values are ErrorEmails that were
     * created and trigger the mailing. The map prevents new mails for each new occurrence of the same object as cause,
     * but is weakly keyed so that as soon as all references to the source objects are dropped, the ErrorEmails are
     * dropped, too. This means that there is only one email generated per source object.
     */
    private WeakHashMap<Object, ErrorEmail> sourceEmails;

    /**
     * Current set of excluded errors.
     */
    private static final ConfigValue<ExcludeList> excludedErrors = new ConfigValue<ExcludeList>( ErrorHandlerServerPlugin.KEY_EXCLUDED );

    /**
     * Creates a new {@code ErrorLogAppender}.
     */
    ErrorLogAppender()
    {
        sourceEmails = new WeakHashMap<Object, ErrorEmail>();
    }

    @Override
    public void append( @Nonnull LoggingEvent event )
    {
        // errors while handling are only logged
        try
        {
            LogLevel level = event.getLevel();
            // Lower numeric values are more severe; anything above the configured level is
            // skipped.
            if( level.getValue() > ErrorHandlerServerPlugin.logLevel.get() )
            {
                return;
            }
            // don't log our own problems.
            if( "ErrHdl".equals( event.getModule() ) )
            {
                return;
            }

            Object message = event.getMessage();
            if( message == null )
            {
                return;
            }

            // error code
            Object errorId;
            int errorCode;

            if( message instanceof Throwable || message instanceof HasErrorCode )
            {
                // throwables and coded errors are reported at any handled level

            }
            else
            {
                // plain messages are only reported at error or fatal level
                switch( level )
                {
                    case ERROR:
                    case FATAL:
                        break;
                    default:
                        return;
                }
            }
            if( message instanceof HasErrorCode )
            {
                errorCode = ((HasErrorCode)message).getErrorCode();
                // A negative error code opts the error out of mailing.
                if( errorCode < 0 )
                {
                    return;
                }
                errorId = Integer.valueOf( errorCode );
            }
            else
            {
                // get the class
                if( message instanceof Throwable )
                {
                    errorId = message.getClass();
                }
                else
                {
                    errorId = message.toString();
                }
                // Errors without their own code use 0, so putting 0 in the exclude list suppresses
                // every uncoded error.
                errorCode = 0;
            }
            if( excludedErrors.get().contains( errorCode ) )
            {
                return;
            }

            // The first occurrence always sends and creates the throttle; later occurrences send
            // only when the repeat time has passed. The get-then-put is not atomic, so two threads
            // may both send on the first occurrence.
            ErrorThrottle throttle = throttles.get( errorId );
            if( throttle == null )
            {
                throttle = new ErrorThrottle();
                throttles.put( errorId, throttle );
            }
            else if( !throttle.shouldSend() )
            {
                return;
            }

            Object sourceObject = null;
            Properties props = null;
            SourceDescription sourceDescription = event.getSourceDescription();
            if( sourceDescription != null )
            {
                sourceObject = sourceDescription.getSource();
                // only one email per source object
                if( sourceObject != null )
                {
                    // Once a mail exists for a source object, later errors from that object are
                    // dropped even after the throttle allows sending again.
                    synchronized( sourceEmails )
                    {
                        if( sourceEmails.get( sourceObject ) != null )
                        {
                            return;
                        }
                    }
                }
                props = sourceDescription.getProperties();
            }
            // Adds the request URL when logging happens on a request thread; a failure reading it
            // is ignored so the mail is still sent.
            HttpServletRequest servletRequest = SessionStore.getHttpServletRequest();
            if( servletRequest != null )
            {
                if( props == null )
                {
                    props = new Properties();
                }
                try
                {
                    props.setProperty( "RequestURL", String.valueOf( servletRequest.getRequestURL() ) );
                }
                catch( Throwable t )
                {
                    // nothing
                }
            }

            ErrorEmail errorEmail = new ErrorEmail( errorCode, throttle.getCount(), message, props, describeUser( servletRequest ) );
            if( sourceObject != null )
            {
                synchronized( sourceEmails )
                {
                    sourceEmails.put( sourceObject, errorEmail );
                }
            }
            startSending( errorEmail );
        }
        catch( Throwable t )
        {
            ErrorHandlerServerPlugin.LOGGER.error( t );
        }
    }

    /**
     * Sending runs on a daemon thread so that logging never blocks on SMTP and the thread does not
     * keep the JVM alive.
     */
    void startSending( ErrorEmail errorEmail )
    {
        Thread thread = new Thread( errorEmail, "Error Email" );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * Return user description
     *
     * @param request the current request
     * @return the string
     */
    @Nonnull
    private static String describeUser( @Nullable HttpServletRequest request )
    {
        // The display name wins; otherwise the client address is used, and the result is
        // "Anonymous user from null" when there is no request.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        String username = null;
        if( account != null )
        {
            username = account.getDisplayName();
        }
        if( username != null && !username.isEmpty() )
        {
            return username;
        }
        String remoteAddress = null;
        if( request != null )
        {
            // the request may come through one or more proxies, so X-Forwarded-For is preferred
            remoteAddress = request.getHeader( "X-Forwarded-For" );
            if( remoteAddress == null )
            {
                remoteAddress = request.getRemoteAddr();
            }
        }
        return "Anonymous user from " + remoteAddress;
    }
}
