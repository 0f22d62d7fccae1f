package com.inet.http.servlet;

import com.inet.annotations.InternalApi;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.thread.SessionLocal;

import java.net.URI;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

/**
 * A {@link SessionStore} stores the current {@link ServletRequest} or {@link WebSocketSession} in a {@link ThreadLocal}.
 * This implementation depends on that, that the {@link ServletContainer} init a execution right after the {@link ServletRequest} was parsed, because at
 * this place the {@link ServletRequest} is still valid. The {@link #reset()} method should than be called before the {@link ServletContainer}
 * releases the thread for the next {@link ServletRequest}.<br>
 * The {@link SessionStore} allows also to access the current {@link HttpSession}, so that the session and the request uses the same thread.
 */
@InternalApi
public class SessionStore
{

    private static final SessionLocal<SessionState> sessionHolder = new SessionLocal<>();

    /**
     * Get the current Http Session. This method is connected to the current {@link ServletRequest} so that the user can access servlet and
     * session without parsing just request headers or something. A {@link WebSocketSession} uses directly the associated {@link HttpSession}.
     *
     * @return the current session, or {@code null} if no servlet request is found for this thread.
     */
    public static HttpSession getHttpSession()
    {
        return getHttpSession( true );
    }

    /**
     * Get the current Http Session. This method is connected to the current {@link ServletRequest} so that the user can access servlet and
     * session without parsing just request headers or something. A {@link WebSocketSession} uses directly the associated {@link HttpSession}.
     *
     * @param create create an new session if no session could be found
     * @return the current session, or {@code null} if no servlet request is found for this thread, or the session could not be created.
     */
    public static HttpSession getHttpSession( boolean create )
    {
        SessionState state = sessionHolder.get();
        if( state == null )
        {
            return null;
        }

        return state.getSession( create );
    }

    /**
     * The id of the current Http Session, for example to mark log entries of one client. A session is not created for it.
     *
     * @return the id, or {@code null} if there is no session for this thread
     */
    @Nullable
    public static String getHttpSessionId()
    {
        HttpSession session = getHttpSession( false );
        return session != null ? session.getId() : null;
    }

    /**
     * The Http request if present.
     *
     * @return the request or {@code null},
     */
    @Nullable
    public static HttpServletRequest getHttpServletRequest()
    {
        SessionState state = sessionHolder.get();
        return state != null ? state.request : null;
    }

    /**
     * Set the {@link HttpServletRequest}.
     *
     * @param req the {@link HttpServletRequest}
     */
    public static void setHttpServletRequest( HttpServletRequest req )
    {
        SessionState state = new SessionState();
        state.request = req;
        state.updateRemoteAddr();
        sessionHolder.set( state );
    }

    /**
     * Set the {@link WebSocketSession}.
     *
     * @param session the websocket session
     */
    public static void setWebSocketSession( Session session )
    {
        SessionState state = new SessionState();
        state.session = (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
        state.webSocketSession = session;
        state.updateRemoteAddr();
        sessionHolder.set( state );
    }

    /**
     * The session context of the current thread, to hand it on to another thread with {@link #setThreadContext(Object)}.
     *
     * @return the context or {@code null} if the thread has none
     */
    @Nullable
    public static Object getThreadContext()
    {
        return sessionHolder.get();
    }

    /**
     * Set a session context that {@link #getThreadContext()} returned in another thread; {@code null} removes the context
     * of the current thread.
     *
     * @param context the context or {@code null}
     */
    public static void setThreadContext( @Nullable Object context )
    {
        if( context instanceof SessionState )
        {
            sessionHolder.set( (SessionState)context );
        }
        else
        {
            sessionHolder.removeThreadFromSession();
        }
    }

    /**
     * Delete all associations of the current thread to the current session. This should be called after the servlet container
     * has processed the servlet.
     */
    public static void reset()
    {
        SessionState state = sessionHolder.get();
        if( state != null )
        {
            // null the request because reusing of threads would cause unexpected memory leaks
            state.request = null;
        }
        sessionHolder.removeThreadFromSession();
    }

    /**
     * Get the remote address of the current {@link HttpServletRequest}.
     *
     * @return the remote address even behind a proxy server.
     */
    public static String getRemoteAddr()
    {
        SessionState state = sessionHolder.get();
        if( state == null )
        {
            return null;
        }

        return state.remoteAddr;
    }

    /**
     * Get the root URL of the web server depending on the current {@link HttpServletRequest}.
     *
     * @return the URL with trailing '/' or {@code null}
     */
    public static String getRootURL()
    {
        SessionState state = sessionHolder.get();
        if( state == null )
        {
            return null;
        }
        if( state.request != null )
        {
            return ProxyHttpServletRequest.getHttpServerPort( state.request ) + state.request.getContextPath() + '/';
        }
        HttpSession session = state.getSession( false );
        if( session != null )
        {
            String base = (String)session.getAttribute( "WSConnectionBaseURL" );
            if( base != null )
            {
                return base;
            }
        }
        if( state.webSocketSession != null )
        {
            URI webURL = state.webSocketSession.getRequestURI();
            URI parentPath = webURL.getPath().endsWith( "/" ) ? webURL.resolve( "../" ) : webURL.resolve( "./" );
            return "http" + parentPath.toString().substring( 2 );
        }
        return null;
    }

    /**
     * Store all properties needed for an session in 1 thread local.
     *
     */
    private static class SessionState
    {
        /** The web request. On {@code null} there is a session or a websocket connection. */
        private HttpServletRequest request;

        /** The session. On {@code null} there is a request or a websocket connection. */
        private HttpSession session;

        /**
         * A web socket session.
         * @see javax.websocket.Session
         */
        private Session webSocketSession;

        private String remoteAddr;

        /* package */ HttpSession getSession( boolean create )
        {
            if( session != null )
            {
                return session;
            }
            if( request == null )
            {
                return null;
            }
            try
            {
                session = request.getSession( create );
            }
            catch( IllegalStateException e )
            {
                // the request threw an exception for reading the session - ignore
            }
            return session;
        }

        private void updateRemoteAddr()
        {
            if( request != null )
            {
                String addr = request.getHeader( "X-Forwarded-For" );
                if( addr != null )
                {
                    // the last entry is the one appended by the nearest proxy, earlier entries can be set by the client
                    addr = addr.substring( addr.lastIndexOf( ',' ) + 1 ).trim();
                    if( addr.isEmpty() )
                    {
                        addr = null;
                    }
                }
                if( addr == null )
                {
                    addr = request.getRemoteAddr();
                }
                this.remoteAddr = addr;
            }
            else if( webSocketSession != null )
            {
                HttpSession httpSession = getSession( true );
                if( httpSession != null )
                {
                    this.remoteAddr = (String)httpSession.getAttribute( "RemoteAddr" );
                }
                else
                {
                    this.remoteAddr = null;
                }
            }
            else
            {
                this.remoteAddr = null;
            }

        }
    }

}
