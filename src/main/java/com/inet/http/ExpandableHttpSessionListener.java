/*
 * Keeps a static map of live HTTP sessions keyed by session id, adding on creation and removing on
 * destruction, and forwards both events to the HttpSessionListener extensions currently
 * registered. On destruction it also logs the event and, when SessionStore holds no HTTP session
 * for the current thread, resets the user account and clears the session store and the
 * session-local thread bindings in a finally block.
 */
package com.inet.http;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogManager;
import com.inet.logging.SecurityEventLog;
import com.inet.plugin.DynamicExtension;
import com.inet.thread.SessionLocal;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * An expandable HttpSessionListener that tracks the active sessions and delegates to the registered listeners.
 */
@InternalApi
public class ExpandableHttpSessionListener implements HttpSessionListener
{

    /**
     * Static, so every listener instance shares one registry; the ConcurrentHashMap tolerates
     * events from different threads, and getActiveSessions returns its live values view.
     */
    private static Map<String, HttpSession> sessionsById = new ConcurrentHashMap<>();

    private final DynamicExtension<HttpSessionListener> listeners =
        new DynamicExtension<>( HttpSessionListener.class );

    /**
     * Get all active HTTP sessions
     *
     * @return collections of openHTTP sessions
     */
    @Nonnull

    public static Collection<HttpSession> getActiveSessions()
    {
        return sessionsById.values();
    }

    @Override
    public void sessionCreated( HttpSessionEvent se )
    {
        HttpSession session = se.getSession();
        sessionsById.put( session.getId(), session );
        for( HttpSessionListener listener : listeners.get() )
        {
            listener.sessionCreated( se );
        }
    }

    @Override
    public void sessionDestroyed( HttpSessionEvent se )
    {

        // Evaluated once, before the try, so the account reset and the cleanup in finally follow
        // the same decision even if a later step throws.
        boolean isLogout = SessionStore.getHttpSession( false ) == null;
        try
        {
            HttpSession session = se.getSession();
            String sessionId = session.getId();
            sessionsById.remove( sessionId );
            LoginProcessor.LOGGER.debug( "HTTP Session destroyed: " + sessionId );
            if( isLogout )
            {
                LoginManager.initUserAccount( session );
            }
            SecurityEventLog.SessionDestroyed.log();
            for( HttpSessionListener listener : listeners.get() )
            {
                // Each listener is guarded on its own so a failing one is logged and the rest
                // still get the event, whereas in sessionCreated a throwing listener ends the
                // loop.
                try
                {
                    listener.sessionDestroyed( se );
                }
                catch( Throwable e )
                {
                    LogManager.getApplicationLogger().error( e );
                }
            }
        }
        finally
        {
            if( isLogout )
            {
                // remove all session local thread
                SessionStore.reset();
                SessionLocal.allRemoveThreadFromSession();
            }
        }
    }

}
