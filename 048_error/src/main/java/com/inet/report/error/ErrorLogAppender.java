/*
 * Turns logged errors into error mails. append filters each event by level, module, message kind
 * and the exclude list. It then throttles repeats per error key and skips sources that were
 * already mailed. After that it gathers the source properties, request details and a user label
 * into an ErrorEmail, which is sent on its own daemon thread. The throttle map and the weak source
 * map are shared by all logging threads, and the source map is only used under its own lock.
 */
package com.inet.report.error;

import com.inet.config.ConfigValue;
import com.inet.error.HasErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogLevel;
import com.inet.logging.LoggingAppender;
import com.inet.logging.LoggingEvent;
import com.inet.logging.SourceDescription;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Appends logging error/fatal errors and any exception
 *
 */
class ErrorLogAppender implements LoggingAppender {

    /**
     * key= error logging object, value = throttling
     */
    private Map<Object, ErrorThrottle> throttles = new ConcurrentHashMap<>();

    /**
     * Sent errors for a source logging object
     */
    private WeakHashMap<Object, ErrorEmail> emailedSources = new WeakHashMap<>();

    private static final ConfigValue<ExcludeList> excludedErrors = new ConfigValue<>( ErrorHandlerServerPlugin.KEY_EXCLUDED );

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = { "SERVLET_CONTENT_TYPE" }, justification = "Only a log output")
    @Override
    public void append( @Nonnull LoggingEvent event ) {
        try {
            // check configured logging level
            LogLevel logLevel = event.getLevel();
            // An event passes only when its level value is at most the configured
            // errorhandler.loglevel.
            if( logLevel.getValue() > ErrorHandlerServerPlugin.logLevel.get().intValue() ) {
                return;
            }

            // prevent recursive error during sending an error email
            if( "ErrHdl".equals( event.getModule() ) ) {
                return;
            }

            // the logged message
            Object message = event.getMessage();
            if( message == null ) {
                return;
            }

            // filter hidden stuff
            if( !(message instanceof Throwable) && !(message instanceof HasErrorCode) ) {
                switch( logLevel ) {
                    case ERROR:
                    case FATAL:
                        break;
                    default:
                        return;
                }
            }

            // create the log key
            int errorCode;
            Object errorKey;
            // The key groups repeats: a coded message by its code, any other throwable by its
            // class, anything else by its text. Negative codes are never mailed. Throwables
            // without a code and plain messages use code 0, so an exclude list containing 0
            // suppresses all of them.
            if( message instanceof HasErrorCode ) {
                errorCode = ((HasErrorCode)message).getErrorCode();
                if( errorCode < 0 ) {
                    return;
                }
                errorKey = Integer.valueOf( errorCode );
            } else if( message instanceof Throwable ) {
                errorCode = 0;
                errorKey = message.getClass();
            } else {
                errorCode = 0;
                errorKey = message.toString();
            }

            if( excludedErrors.get().contains( errorCode ) ) {
                return;
            }

            // check throttling
            ErrorThrottle throttle = throttles.get( errorKey );
            // The first occurrence of a key creates its throttle and is mailed at once. With the
            // default 3600 seconds, repeats at 10 and 20 minutes are only counted, and one at 61
            // minutes is mailed with 4 occurrences.
            if( throttle == null ) {
                throttle = new ErrorThrottle();
                throttles.put( errorKey, throttle );
            } else {
                if( !throttle.allowSend() ) {
                    return;
                }
            }

            Map<String, String> properties = null;
            final Object source;
            SourceDescription sourceDescription = event.getSourceDescription();
            if( sourceDescription != null ) {
                source = sourceDescription.getSource();

                // avoid too much errors from the same source
                if( source != null ) {
                    // A source that already caused a mail is skipped as long as it stays in the
                    // weak map, that is, until the source object is garbage-collected.
                    synchronized( emailedSources ) {
                        if( emailedSources.get( source ) != null ) {
                            return;
                        }
                    }
                }

                // add all the props that are provided to send them to mail
                final Properties properties2 = sourceDescription.getProperties();
                if( properties2 != null ) {
                    properties = new LinkedHashMap<>();
                    properties.putAll( (Map)properties2 );
                }
            } else {
                source = null;
            }

            HttpServletRequest request = SessionStore.getHttpServletRequest();
            if( request != null ) {
                if( properties == null ) {
                    properties = new LinkedHashMap<>();
                }
                // Request details are best effort; a failure while reading them is ignored, and
                // the mail still goes out with what was collected.
                try {
                    final String params = request.getQueryString();
                    properties.put( "HTTP-RequestURL", String.valueOf( request.getRequestURL() ) + (StringFunctions.isEmpty( params ) ? "" : "?" + params) );
                    properties.put( "HTTP-Method", request.getMethod() );
                    properties.put( "HTTP-Content-Type", String.valueOf( request.getContentType() ) );
                    properties.put( "HTTP-Content-Length", String.valueOf( request.getContentLength() ) );
                } catch( Throwable t ) {
                    // ignore
                }
            }

            ErrorEmail email = new ErrorEmail( errorCode, throttle.getOccurrences(), event.getModule(), event.getPrefix(), message, properties, describeUser( request ) );
            if( source != null ) {
                synchronized( emailedSources ) {
                    // The source is recorded before sending, so later events from it are
                    // suppressed even if this mail fails.
                    emailedSources.put( source, email );
                }
            }

            sendAsync( email );

        } catch( Throwable t ) {
            // The failure is logged rather than rethrown, and events from module ErrHdl are
            // dropped at the top of append.
            ErrorHandlerServerPlugin.logger.error( t );
            // prevent recursion (error in append will log an error, that is appended, that will log an error).
        }
    }

    void sendAsync( ErrorEmail email ) {
        // send asynchronous, so we don't wait, if the SMTP has a timeout.
        Thread t = new Thread( email, "Error Email" );
        // As a daemon thread, a pending mail does not keep the JVM alive.
        t.setDaemon( true );
        t.start();
    }

    private static @Nonnull String describeUser( @Nullable HttpServletRequest request ) {
        // always output the current user if logged in, even without a request
        final UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        String value = null;
        if( currentUserAccount != null ) {
            value = currentUserAccount.getDisplayName();
        }
        // Without a display name, the label uses X-Forwarded-For, else the remote address, plus
        // the user agent; with no request it reads "Anonymous user from null".
        if( value == null || value.isEmpty() ) {
            final String userAgent;
            String anon;
            if( request != null ) {
                anon = request.getHeader( "X-Forwarded-For" );
                if( anon == null ) {
                    anon = request.getRemoteAddr();
                }
                userAgent = " with user agent '" + request.getHeader( "User-Agent" ) + "'";
            } else {
                anon = null;
                userAgent = "";
            }
            value = "Anonymous user from " + anon + userAgent;
        }

        return value;
    }
}
