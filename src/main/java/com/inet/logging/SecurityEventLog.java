/*
 * Each constant names a kind of security event. log turns the constant into a localized message
 * and records it in the security event log, together with the client address and the browser and
 * operating system read from the current request.
 */
package com.inet.logging;

import com.inet.http.servlet.SessionStore;
import com.inet.http.utils.UserAgent;
import com.inet.plugin.ServerPluginManager;

import java.util.Locale;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Add logs of security relevant events to EventLog.
 */
public enum SecurityEventLog
{
    UserLogin,
    UserLogout,
    DeactivatedUser,
    LoginFailed,
    SessionDestroyed,
    InvalidSessionCookie,
    CreationBlocked,
    TooManyRequests;

    private static final EventLog<SecurityEventLog> eventLog = EventLog.register( "security" );

    public void log( Object... parameters )
    {
        // The message key is built from the constant name; for example, LoginFailed reads
        // eventlog.LoginFailed, filled with the given parameters.
        String msg = SystemEventLog.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), parameters );
        final String userAgentBrowser;
        final String userAgentOS;
        UserAgent agent = getUserAgent();
        if( agent != null )
        {
            userAgentBrowser = agent.browser.getDisplayName();
            userAgentOS = agent.os.getDisplayName();
        }
        else
        {
            userAgentBrowser = null;
            userAgentOS = null;
        }
        eventLog.log( this, msg, null, getRemoteAddress(), userAgentBrowser, userAgentOS );
    }

    private static String getRemoteAddress()
    {
        try
        {
            // Any failure yields null, so events outside a request are still logged.
            return SessionStore.getRemoteAddr();
        }
        catch( Throwable ex )
        {
            return null;
        }
    }

    @Nullable
    private static UserAgent getUserAgent()
    {
        // Without the servlet API or a current request, the browser and OS stay null.
        if( ServerPluginManager.IS_SERVLET_API )
        {
            HttpServletRequest request = SessionStore.getHttpServletRequest();
            if( request != null )
            {
                return new UserAgent( request.getHeader( "User-Agent" ) );
            }
        }
        return null;
    }

}
