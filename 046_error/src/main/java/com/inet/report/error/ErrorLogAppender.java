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
 * Interceptor of log events that is send per email if the event is an error.
 */
class ErrorLogAppender implements LoggingAppender
{

    // Map of the repeat limiters per error
    private Map<Object, RepeatLimiter> errorCounters = new ConcurrentHashMap<Object, RepeatLimiter>();

    /**
     * Weak keys let a source be collected once it is no longer used; while it lives, each source
     * gets at most one email.
     */
    private WeakHashMap<Object, ErrorEmail> sourceEmails = new WeakHashMap<Object, ErrorEmail>();

    private static final ConfigValue<ExcludeList> excludedErrorsConfig = new ConfigValue<ExcludeList>( ErrorHandlerServerPlugin.KEY_EXCLUDED );

    /**
     * {@inheritDoc}
     */
    @Override
    public void append( @Nonnull LoggingEvent logEvent )
    {
        try
        {
            // get the log level
            LogLevel logLevel = logEvent.getLevel();

            // check if the log level is the correct one
            if( logLevel.getValue() > ErrorHandlerServerPlugin.logLevelConfig.get() )
            {
                return;
            }

            // Check if the error comes from this plugin
            if( "ErrHdl".equals( logEvent.getModule() ) )
            {
                return;
            }

            // if the message is null nothing to follow.
            final Object error = logEvent.getMessage();
            if( error == null )
            {
                return;
            }

            // Only Errors or Exception with errorCode are important or Fatal errors must be send
            if( !(error instanceof Throwable) && !(error instanceof HasErrorCode) && logLevel != LogLevel.ERROR && logLevel != LogLevel.FATAL )
            {
                return;
            }

            int errorCode;
            Object key;
            // get the errorcode
            if( error instanceof HasErrorCode )
            {
                errorCode = ((HasErrorCode)error).getErrorCode();
                // If error-code < 0, no report is needed
                if( errorCode < 0 )
                {
                    return;
                }
                // get the key for the errorCounters
                key = errorCode;
            }
            else if( error instanceof Throwable )
            {
                // Without an error code, Throwables are counted per exception class and other
                // messages per their text; both use code 0 for the exclude check.
                errorCode = 0;
                key = error.getClass();
            }
            else
            {
                errorCode = 0;
                key = error.toString();
            }

            // If the error code is excluded, don't handle it
            if( excludedErrorsConfig.get().contains( errorCode ) )
            {
                return;
            }

            // get the error counter
            RepeatLimiter errorCounter = errorCounters.get( key );
            // The first occurrence of a key is always mailed; later ones only after the repeat
            // time has passed.
            if( errorCounter == null )
            {
                errorCounter = new RepeatLimiter();
                errorCounters.put( key, errorCounter );
            }
            // if the repeattime is not over return
            else if( !errorCounter.shouldReport() )
            {
                return;
            }

            Properties props = null;
            Object source = null;
            // get the source description
            SourceDescription desc = logEvent.getSourceDescription();
            if( desc != null )
            {
                // The source of this log event
                source = desc.getSource();
                // If there is a source and the sourceEmails contains the source nothing left to do.
                if( source != null )
                {
                    synchronized( sourceEmails )
                    {
                        if( sourceEmails.get( source ) != null )
                        {
                            // Checked after the counter was created or advanced, so suppressed repeats
                            // still raise the count shown in later subjects.
                            return;
                        }
                    }
                }
                props = desc.getProperties();
            }

            // get the servlet request to get the url that caused the error
            HttpServletRequest request = SessionStore.getHttpServletRequest();
            if( request != null )
            {
                if( props == null )
                {
                    props = new Properties();
                }
                try
                {
                    // Reading the request URL may fail outside an active request; the email is
                    // sent without it then.
                    props.setProperty( "RequestURL", String.valueOf( request.getRequestURL() ) );
                }
                catch( Throwable t )
                {
                    // ignore
                }
            }
            ErrorEmail email = new ErrorEmail( errorCode, errorCounter.getCount(), error, props, getUserDescription( request ) );
            // if source is not null save the mail in the map
            if( source != null )
            {
                synchronized( sourceEmails )
                {
                    sourceEmails.put( source, email );
                }
            }
            // send email async
            send( email );
        }
        catch( Throwable ex )
        {
            // Any failure is logged under this plugin's module, which the module check above
            // filters out.
            ErrorHandlerServerPlugin.LOGGER.error( ex );
        }
    }

    void send( ErrorEmail email )
    {
        // A daemon thread per email keeps slow mail servers from blocking the logging caller or
        // JVM shutdown.
        Thread th = new Thread( email, "Error Email" );
        th.setDaemon( true );
        th.start();
    }

    /**
     * Try to get a short description for the current user.
     *
     * @param request current http request
     * @return short description of the current user.
     */
    @Nonnull
    private static String getUserDescription( @Nullable HttpServletRequest request )
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        String userInfo = null;
        if( account != null )
        {
            userInfo = account.getDisplayName();
        }
        if( userInfo == null || userInfo.isEmpty() )
        {
            String ipAddress = null;
            if( request != null )
            {
                // A forwarded header wins over the socket address; without a request the text
                // reads "from null".
                ipAddress = request.getHeader( "X-Forwarded-For" );
                if( ipAddress == null )
                {
                    ipAddress = request.getRemoteAddr();
                }
            }
            userInfo = "Anonymous user from " + ipAddress;
        }
        return userInfo;
    }
}
