/*
 * Serves the HTTP side of the WebSocket service and prepares sessions for it. As a request
 * listener, requestInitialized stores the client's locale, time zone, remote address, user agent
 * and base URL in the HTTP session for requests under the service path and initializes login.
 * requestDestroyed clears thread-bound session state. service implements a polling route of the
 * form pollingID/event: polling_getevents drains queued events, polling_sendevent opens a
 * connection if needed, hands the body to the event handler and then returns queued events, and
 * any other event gets an HTML 500 page.
 */
package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.http.ExpandableServletRequestListener;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.thread.SessionLocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.servlet.Filter;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A PluginServlet for the WebSocket Service.
 *
 */
@InternalApi
public class WebSocketServlet implements PluginServlet, ServletRequestListener {

    /**
     * RemoteAddr key for session store.
     */
    public static final String REMOTE_ADDR = "RemoteAddr";

    /**
     * WSConnectionBaseURL key for session store.
     */
    public static final String WS_CONNECTION_BASE_URL = "WSConnectionBaseURL";

    /**
     * user-agent key for session store.
     */
    public static final String USER_AGENT = "user-agent";

    /**
     * CURRENT_LOCALE request parameter
     */
    public static final String CURRENT_LOCALE = "currentlocale";

    /**
     * Logger
     */
    public static final Logger LOGGER = LogManager.getLogger( "Webserver" );

    /**
     * The singleton
     */
    public static final WebSocketServlet INSTANCE;

    /**
     * Captured once when the class loads and sent as the X-Server-Start header on every service
     * call.
     */
    private static final long SERVER_STARTTIME;

    static {
        SERVER_STARTTIME = System.currentTimeMillis();
        // Bound to the shared handler singleton, so this servlet serves the "/websocket" path.
        INSTANCE = new WebSocketServlet( WebSocketEventHandler.getInstance() );
    }

    protected WebSocketEventHandler eventHandler;

    /**
     * Creates a new instance.
     *
     * @param eventHandler not null
     */
    WebSocketServlet( WebSocketEventHandler eventHandler ) {
        this.eventHandler = eventHandler;
    }

    /**
     * Register the servlet to the server.
     *
     * @param pluginManager the plugin to register at.
     */
    public void register( ServerPluginManager pluginManager ) {
        // Besides the servlet and listener, registers the ping event, so that event name always
        // has a handler.
        DynamicExtensionManager.getInstance().register( Filter.class, ExpandableServletRequestListener.BLOCK_FILTER );
        pluginManager.register( PluginServlet.class, this );
        pluginManager.register( ServletRequestListener.class, this );
        pluginManager.register( WebSocketEvent.class, new PingWebSocketEvent() );
    }

    @Override
    public void init( ServletConfig config ) throws ServletException {
        // no init needed
    }

    @Override
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "data was validated for saving")
    public void requestInitialized( ServletRequestEvent sre ) {
        HttpServletRequest request = (HttpServletRequest)sre.getServletRequest();

        // Both the service path and the same path under "/public" are prepared; every other
        // request is left untouched.
        if( !request.getServletPath().startsWith( getPathSpec() ) && !request.getServletPath().startsWith( "/public" + getPathSpec() ) ) {
            return;
        }

        // getSession() creates a session if none exists, so the attributes below always have a
        // target.
        HttpSession session = request.getSession();
        String currentlocale = request.getParameter( CURRENT_LOCALE );
        Locale locale = null;

        // directly set clients locale
        if( currentlocale != null && !currentlocale.isEmpty() ) {
            // An explicit currentlocale parameter takes precedence over the locale derived from
            // the request.
            locale = LocaleUtils.valueOf( currentlocale );
        }

        // Set locale of the thread
        if( locale != null ) {
            ClientLocale.setThreadLocale( locale );
        } else {
            ClientLocale.setThreadLocale( request );
        }
        session.setAttribute( Locale.class.getName(), ClientLocale.getThreadLocale() );

        // A time zone is set only if it came as a header or a non-empty parameter.
        if( request.getHeader( "timezone" ) != null || !StringFunctions.isEmpty( request.getParameter( "timezone" ) ) ) {
            // only store a timezone if the client sent one
            ClientTimezone.setTimeZone( request );
            session.setAttribute( TimeZone.class.getName(), ClientTimezone.getTimeZone() );
        }

        String forwardedFor = request.getHeader( "X-Forwarded-For" );
        if( forwardedFor != null ) {
            // the last entry is the one appended by the nearest proxy, earlier entries can be set by the client
            forwardedFor = forwardedFor.substring( forwardedFor.lastIndexOf( ',' ) + 1 ).trim();
        }
        if( forwardedFor == null || forwardedFor.isEmpty() ) {
            forwardedFor = request.getRemoteAddr();
        }

        session.setAttribute( REMOTE_ADDR, forwardedFor );
        session.setAttribute( USER_AGENT, request.getHeader( USER_AGENT ) );
        ProxyHttpServletRequest pRequest = ProxyHttpServletRequest.wrapRequestIfNeeded( request );

        // Stores the server host and port plus the context path and a trailing slash.
        session.setAttribute( WS_CONNECTION_BASE_URL, ProxyHttpServletRequest.getHttpServerPort( pRequest ) + pRequest.getContextPath() + "/" );

        // A request listener has no response object, so login setup gets a NopHttpServletResponse.
        LoginManager.initHttpRequest( request, new NopHttpServletResponse() );
    }

    @Override
    public void requestDestroyed( ServletRequestEvent sre ) {
        // Clears the session store and the session-local thread links when the request ends.
        SessionStore.reset();
        SessionLocal.allRemoveThreadFromSession();
    }

    @Override
    @Nonnull
    public String getPathSpec() {
        return eventHandler.getPath();
    }

    @Override
    public void destroy() {
        // no instance data
    }

    @Override
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "data was validated for saving")
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        // Locale and time zone are refreshed from every polling request and stored in the session.
        ClientLocale.setThreadLocale( req );
        ClientTimezone.setTimeZone( req );
        req.getSession().setAttribute( Locale.class.getName(), ClientLocale.getThreadLocale() );
        req.getSession().setAttribute( TimeZone.class.getName(), ClientTimezone.getTimeZone() );
        resp.setHeader( "X-Server-Start", String.valueOf( SERVER_STARTTIME ) );

        String pathInfo = req.getPathInfo();

        // Anything other than exactly two segments writes nothing. For example,
        // "/abc/polling_getevents" becomes "abc" and "polling_getevents" after the leading slash
        // is removed.
        if( pathInfo != null ) {
            if( pathInfo.indexOf( '/' ) == 0 ) {
                pathInfo = pathInfo.substring( 1 );
            }

            String[] parts = pathInfo.split( "/" );
            if( parts.length == 2 ) {

                String pollingID = parts[0];
                String event = parts[1];
                WebsocketConnection websocketConnection = eventHandler.getConnection( pollingID );
                switch( event ) {
                    case "polling_getevents":
                        writeEvents( req, resp, websocketConnection );
                        break;
                    case "polling_sendevent":
                        if( websocketConnection == null ) {
                            // An unknown polling ID on send creates and registers a connection
                            // bound to this request's session, creating that session if needed.
                            websocketConnection = new WebsocketConnection( req.getSession( true ), pollingID );
                            eventHandler.connectionOpened( pollingID, websocketConnection );
                        } else if( !isActiveSession( websocketConnection, req ) ) {
                            writeEvents( req, resp, websocketConnection );
                            break;
                        }
                        eventHandler.handleEvent( new UTF8StreamReader( req.getInputStream() ), websocketConnection );

                        writeEvents( req, resp, websocketConnection );
                        break;
                    default:
                        // The event name comes from the URL and is echoed into HTML, so it is
                        // escaped first.
                        String htmlEvent = escapeHtml( event );
                        String message =
                            "<html><head><title>No handler for event '" + htmlEvent + "'</title></head>\n" + "<body><h1>500 No handler for event '"
                                + htmlEvent + "'</h1></body></html>";
                        try {
                            // These setters may throw IllegalStateException once the response is
                            // committed; that is ignored and the body is still written.
                            resp.setContentType( "text/html" );
                            resp.setStatus( 500 );
                        } catch( IllegalStateException e ) {
                            // ignore
                        }
                        resp.getOutputStream().write( message.getBytes( StandardCharsets.UTF_8 ) );
                }
            }
        }
    }

    /**
     * Drains the queue only when the request's session matches the connection's. A null
     * connection, an empty queue or another session yields an empty list, and the response is
     * always a serialized WebSocketEventDataList.
     */
    private void writeEvents( HttpServletRequest req, HttpServletResponse resp, @Nullable WebsocketConnection websocketConnection )
        throws IOException {
        resp.setContentType( "application/binary-json" );
        ArrayList<WebSocketEventData> sendEvents = new ArrayList<>();
        ArrayList<WebSocketEventData> queuedEvents = websocketConnection == null ? null : websocketConnection.getQueuedEvents();
        if( websocketConnection != null && queuedEvents != null && !queuedEvents.isEmpty() ) {
            if( isActiveSession( websocketConnection, req ) ) {
                // Copy and clear happen under the queue's monitor, as one step for any other code
                // that locks the same list.
                synchronized( queuedEvents ) {
                    sendEvents.addAll( queuedEvents );
                    queuedEvents.clear();
                }
            }
        }
        EncodedWriter writer = new EncodedWriter( resp.getOutputStream() );
        Json json = new Json();
        json.toJson( new WebSocketEventDataList( sendEvents ), writer );
    }

    /**
     * Replaces the five HTML-special characters with entities; for example, "<a&b>" becomes
     * "&lt;a&amp;b&gt;".
     */
    private static String escapeHtml( String text ) {
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );
            switch( ch ) {
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&#39;" );
                    break;
                default:
                    sb.append( ch );
            }
        }
        return sb.toString();
    }

    /**
     * Uses Objects.equals, so a request without a session also matches a connection without an
     * active session.
     */
    private boolean isActiveSession( WebsocketConnection websocketConnection, HttpServletRequest req ) {
        if( websocketConnection == null ) {
            return false;
        }
        HttpSession firstHttpSession = websocketConnection.getActiveHttpSession();
        HttpSession currentSession = req.getSession( false );
        return Objects.equals( firstHttpSession, currentSession );
    }

}
