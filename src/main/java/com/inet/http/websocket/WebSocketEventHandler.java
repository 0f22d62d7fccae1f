/*
 * Routes incoming WebSocket events to handlers registered as plugin extensions and pushes outgoing
 * events to connections kept by polling ID. Text input is parsed as one WebSocketEventData whose
 * payload type is resolved from the event name through EventTypeResolver. Stream input starts with
 * an event name ending in a newline, followed by the payload. dispatchEvent converts the payload
 * and calls the handler, turning access denials into client events. Outgoing sends run the
 * supplied factory under the user's account scope with the connection's locale and time zone,
 * restoring the thread afterwards, while connectionOpened and connectionClosed maintain the shared
 * connections map and notify listeners.
 */
package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.error.BaseErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

/**
 * This handler for WebSocket Events with user.
 *
 */
@InternalApi
public class WebSocketEventHandler {

    /**
     * The configured path for this service.
     */
    public static final String PATH = "/websocket";

    /**
     * Shared instance created on the first call to getInstance with the default path.
     */
    private static WebSocketEventHandler instance;

    private String path;

    /**
     * Open connections keyed by polling ID; a concurrent map, so the loops over its values
     * tolerate puts and removes made at the same time.
     */
    private Map<String, WebsocketConnection> connections = new ConcurrentHashMap<>();

    /**
     * Event handlers keyed by event name; null until the first findEvent call builds it, and never
     * rebuilt after that.
     */
    private Map<String, WebSocketEvent<?>> eventsByName;

    /**
     * Replaced by a longer copy on each addConnectionListener, so a notification loop already
     * running keeps iterating its old array.
     */
    private WebSocketConnectionListener[] connectionListeners = new WebSocketConnectionListener[0];

    private EventTypeResolver typeResolver;

    /**
     * Constructor
     *
     * @param path The path for the service
     */
    public WebSocketEventHandler( @Nonnull String path ) {
        this.path = path;
        // The resolver needs this handler so it can look up payload types through findEvent while
        // JSON is parsed.
        typeResolver = new EventTypeResolver( this );
    }

    @SuppressWarnings("resource")
    @Nonnull
    public static WebSocketEventHandler getInstance() {
        // The double check avoids taking the class lock once the instance exists; the inner check
        // stops two racing threads from both creating one.
        if( instance == null ) {
            synchronized( WebSocketEventHandler.class ) {
                if( instance == null ) {
                    instance = new WebSocketEventHandler( PATH );
                }
            }
        }
        return instance;
    }

    /**
     * Send an event to a single connection.
     *
     * @param pollingID the polling ID of the connection
     * @param eventFactory the events to send
     */
    public void sendEvent( String pollingID, Supplier<WebSocketEventData> eventFactory ) {
        // Unknown polling IDs and connections without an active HTTP session get nothing, and the
        // factory is not even called.
        WebsocketConnection connection = connections.get( pollingID );
        if( connection == null ) {
            return;
        }
        HttpSession session = connection.getActiveHttpSession();
        if( session == null ) {
            return;
        }
        LoginProcessor loginProcessor = LoginManager.getLoginProcessor( session );
        // Without a login processor or account ID the event is still sent, just outside any user
        // scope, unlike the per-user overload below, which skips such connections.
        if( loginProcessor == null ) {
            sendSuppliedEvent( connection, eventFactory );
            return;
        }
        GUID userAccountID = loginProcessor.getUserAccountID();
        if( userAccountID == null ) {
            sendSuppliedEvent( connection, eventFactory );
            return;
        }
        // The account scope is closed by try-with-resources even if the factory or the send
        // throws.
        try( UserAccountScope accountScope = new UserAccountScope( userAccountID, loginProcessor ) ) {
            sendSuppliedEvent( connection, eventFactory );
        }
    }

    @SuppressWarnings("resource")
    private static void sendSuppliedEvent( @Nonnull WebsocketConnection c, @Nonnull Supplier<WebSocketEventData> s ) {
        // The caller's locale and time zone are saved first, and the finally block restores them,
        // so switching to the connection's settings never leaks into the calling thread, even when
        // the factory throws.
        Locale locale = ClientLocale.getThreadLocale();
        TimeZone timeZone = ClientTimezone.getTimeZone();
        try {
            c.setSessionLocale();
            c.setSessionTimeZone();
            WebSocketEventData data = s.get();
            // A null from the factory means nothing to send; the finally block still restores the
            // thread settings.
            if( data == null ) {
                return;
            }
            c.sendEvent( data.getEvent(), data.getData() );
        } finally {
            ClientLocale.setThreadLocale( locale );
            ClientTimezone.setTimeZone( timeZone );
        }
    }

    /**
     * Send an event to all sessions of a user.
     *
     * @param accountID the userAccountID
     * @param eventFactory the event to send
     */
    public void sendEvent( GUID accountID, Supplier<WebSocketEventData> eventFactory ) {
        // The factory runs once per matching connection, so each event is built under that
        // connection's locale and time zone; connections without an active session or login
        // processor are skipped.
        for( WebsocketConnection connection : getConnectionsForUser( accountID ) ) {
            HttpSession session = connection.getActiveHttpSession();
            if( session == null ) {
                continue;
            }
            LoginProcessor loginProcessor = LoginManager.getLoginProcessor( session );
            if( loginProcessor == null ) {
                continue;
            }
            try( UserAccountScope accountScope = new UserAccountScope( accountID, loginProcessor ) ) {
                sendSuppliedEvent( connection, eventFactory );
            }
        }
    }

    /**
     * Get all connections for a user.
     *
     * @param accountID the accountID to check
     * @return the list of current connection, never null
     */
    @Nonnull
    public List<WebsocketConnection> getConnectionsForUser( @Nonnull GUID accountID ) {
        ArrayList<WebsocketConnection> result = new ArrayList<>();
        // Iterates a HashSet snapshot of the values, so a connection object stored under two
        // polling IDs appears only once and later map changes do not affect this loop.
        for( WebsocketConnection conn : new HashSet<>( connections.values() ) ) {
            HttpSession session = conn.getActiveHttpSession();
            if( session == null ) {
                continue;
            }
            LoginProcessor loginProcessor = LoginManager.getLoginProcessor( session );
            if( loginProcessor == null ) {
                continue;
            }
            GUID userAccountID = loginProcessor.getUserAccountID();
            // A connection whose login has no account ID never matches, even though it is open.
            if( userAccountID == null || !userAccountID.equals( accountID ) ) {
                continue;
            }
            result.add( conn );
        }
        return result;
    }

    /**
     * Get all currently connected user accountIDs that are registered within a connection.
     *
     * @return the list of userIDs
     */
    @Nonnull
    public Set<GUID> getAllConnectedUserIDs() {
        // A set, so a user with several connections is listed once.
        Set<GUID> accountIDs = new HashSet<>();
        for( WebsocketConnection conn : connections.values() ) {
            HttpSession session = conn.getActiveHttpSession();
            if( session == null ) {
                continue;
            }
            LoginProcessor loginProcessor = LoginManager.getLoginProcessor( session );
            if( loginProcessor == null ) {
                continue;
            }
            GUID userAccountID = loginProcessor.getUserAccountID();
            if( userAccountID == null ) {
                continue;
            }
            accountIDs.add( userAccountID );
        }
        return accountIDs;
    }

    /**
     * Gets the servlet path mapping for this event handler.
     *
     * @return The servlet path
     */
    @Nonnull
    public String getPath() {
        return path;
    }

    /**
     * On the first call, every WebSocketEvent extension is put into a local map keyed by its event
     * name, and a later handler with the same name replaces an earlier one. The map is assigned
     * only once it is complete. Racing first calls may each build a map, and the last assignment
     * is kept.
     */
    private WebSocketEvent<?> findEvent( String eventName ) {
        if( eventsByName == null ) {
            Map<String, WebSocketEvent<?>> ebn = new ConcurrentHashMap<>();
            for( WebSocketEvent<?> event : ServerPluginManager.getInstance().get( WebSocketEvent.class ) ) {
                ebn.put( event.getEventName(), event );
            }
            eventsByName = ebn;
        }
        return eventsByName.get( eventName );
    }

    /**
     * Parses the whole message as one WebSocketEventData, with the payload already converted to
     * the handler's type by typeResolver. A null reader is ignored. Any failure, including an
     * unknown event name, is logged and sent back as an "error" event instead of being thrown; an
     * IOException can still escape from that error send.
     */
    public void handleEvent( Reader reader, WebsocketConnection connection ) throws IOException {
        if( reader == null ) {
            return;
        }
        String event = null;
        try( EncodedReader eReader = new EncodedReader( reader ) ) {
            Json json = new Json();
            WebSocketEventData eventData = json.fromJson( eReader, WebSocketEventData.class, typeResolver );
            event = eventData.getEvent();
            // Writes an access-log style line with -1 in place of status code and response time,
            // since a WebSocket message has neither.
            if( WebSocketServlet.LOGGER.isInfo() && connection != null ) {
                Session wsSession = connection.getSession();
                if( wsSession != null ) {
                    URI requestURI = wsSession.getRequestURI();
                    HttpSession session = connection.getActiveHttpSession();
                    int statusCode = -1;
                    int responseTime = -1;
                    WebSocketServlet.LOGGER.info( (session == null ? null : session.getAttribute( WebSocketServlet.REMOTE_ADDR )) + " \"" + "WSIN " + event + "@" + requestURI.getPath() + " "
                        + requestURI.getScheme().toUpperCase() + "/" + connection.getSession().getProtocolVersion() + "\" " + statusCode + ' ' + responseTime
                        + " \"" + connection.getPollingID() + "\" \"" + (session == null ? null : session.getAttribute( WebSocketServlet.USER_AGENT )) + "\"" );
                }
            }
            WebSocketEvent<?> eventHandler = findEvent( event );
            if( eventHandler == null ) {
                // Lists the known event names to help diagnose the failed lookup; the exception is
                // caught and reported just below.
                WebSocketServlet.LOGGER.error( "Available event handlers: " + (eventsByName == null ? "null" : eventsByName.keySet()) );
                throw new IllegalArgumentException( "No event handler found for websocket event '" + event + "'." );
            }
            dispatchEvent( connection, eventHandler, eventData.getData() );
        } catch( Throwable handlerError ) {
            // The event is still null when parsing failed before the name was read, so only the
            // exception itself is logged.
            if( event != null ) {
                WebSocketServlet.LOGGER.error( "Error handling event '" + event + "'" );
            }
            WebSocketServlet.LOGGER.error( handlerError );
            if( connection != null ) {
                connection.sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( handlerError ) );
            }
        }
    }

    /**
     * The event name is every byte up to the first newline, each cast to a char; the rest of the
     * stream is the payload. The connection must not be null, because beginReading is called
     * before the try. endReading runs in finally on every path, including errors.
     */
    public void handleEvent( InputStream is, WebsocketConnection connection ) throws IOException {
        StringBuilder sb = new StringBuilder();
        connection.beginReading( is );
        try {
            for( ;; ) {
                int c = is.read();
                switch( c ) {
                    case -1:
                        // The stream ended before a newline; the exception message carries the
                        // partial name read so far.
                        throw new EOFException( sb.toString() );
                    case '\n': {
                        if( WebSocketServlet.LOGGER.isInfo() ) {
                            URI requestURI = connection.getSession().getRequestURI();
                            HttpSession session = connection.getActiveHttpSession();
                            int statusCode = -1;
                            int responseTime = -1;
                            WebSocketServlet.LOGGER.info( (session == null ? null : session.getAttribute( WebSocketServlet.REMOTE_ADDR )) + " \"" + "WSIN " + sb + "@" + requestURI.getPath() + " "
                                + requestURI.getScheme().toUpperCase() + "/" + connection.getSession().getProtocolVersion() + "\" " + statusCode + ' '
                                + responseTime + " \"" + connection.getPollingID() + "\" \"" + (session == null ? null : session.getAttribute( WebSocketServlet.USER_AGENT )) + "\"" );
                        }
                        WebSocketEvent<?> eventHandler = findEvent( sb.toString() );
                        if( eventHandler == null ) {
                            // The message for an unknown name depends on
                            // ServerPluginManager.IS_SERVLET_API; in both cases it is reported to
                            // the client through the catch block.
                            if( ServerPluginManager.IS_SERVLET_API ) {
                                throw new IllegalArgumentException( "No event handler found for websocket event '" + sb + "'." );
                            } else {
                                throw new IllegalArgumentException( "WebSocket API is missing" );
                            }
                        }
                        Type type = eventHandler.getPayloadType();
                        Object payload;
                        // Handlers whose payload type is InputStream get the raw stream positioned
                        // after the newline and read the rest themselves; all others get the rest
                        // parsed as JSON of their payload type.
                        if( type == InputStream.class ) {
                            payload = is;
                        } else {
                            FastBufferedInputStream bufferedStream = new FastBufferedInputStream( is );
                            try( EncodedReader reader = new EncodedReader( bufferedStream ) ) {
                                Json json = new Json();
                                payload = json.fromJson( reader, type );
                                // Only in debug mode: bytes left in the buffer after the JSON
                                // value are read out and logged, with the URI and event name, to
                                // show trailing data.
                                if( ServerPluginManager.DEBUG && bufferedStream.available() > 0 ) {
                                    LogManager.getApplicationLogger().error( connection.getSession().getRequestURI() + " - " + sb.toString() );
                                    StringBuilder sb2 = new StringBuilder();
                                    for( ;; ) {
                                        int b = reader.read();
                                        if( b < 0 ) {
                                            break;
                                        }
                                        sb2.append( (char)b );
                                    }
                                    LogManager.getApplicationLogger()
                                        .error( bufferedStream.available() + " " + sb2.length() + " " + sb2.toString() );
                                }
                            }
                        }
                        dispatchEvent( connection, eventHandler, payload );

                        // Only one event is handled per stream; anything after the payload is not
                        // read here.
                        return;
                    }
                    default:
                        sb.append( (char)c );
                        // Caps the name at 255 chars: appending the 256th char throws, which also
                        // stops a stream without a newline from growing the builder without limit.
                        if( sb.length() > 255 ) {
                            throw new IllegalArgumentException( "No event handler found for websocket event '" + sb + "'." );
                        }
                }
            }
        } catch( Throwable handlerError ) {
            if( sb.length() > 0 ) {
                WebSocketServlet.LOGGER.error( "Error handling event '" + sb + "'" );
            }
            WebSocketServlet.LOGGER.error( handlerError );
            connection.sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( handlerError ) );
        } finally {
            connection.endReading( is );
        }
    }

    /**
     * getPayload converts the already parsed payload to the handler's input type, and handle then
     * runs with this handler and the connection. Only AccessDeniedException is caught here;
     * anything else reaches the catch block of the calling handleEvent.
     */
    private <IN> void dispatchEvent( WebsocketConnection connection, WebSocketEvent<IN> eventHandler, Object payload )
        throws IOException {
        try {
            IN data = eventHandler.getPayload( payload );
            eventHandler.handle( this, connection, data );
        } catch( AccessDeniedException ade ) {
            int errorCode = ade.getErrorCode();
            // Login-required and not-logged-in codes become an "authenticationrequired" event with
            // null data; any other access denial is sent as an "error" event with its message.
            if( errorCode == BaseErrorCode.UserLoginRequired.getErrorCodeNumber()
                || errorCode == BaseErrorCode.UserNotLoggedIn.getErrorCodeNumber() ) {
                connection.sendEvent( "authenticationrequired", null );
            } else {
                connection.sendEvent( "error", ade.getMessage() );
            }
        }
    }

    /**
     * Internal use only
     *
     * @param pollingID not null
     * @return the connection
     */
    public WebsocketConnection getConnection( String pollingID ) {
        return connections.get( pollingID );
    }

    /**
     * Call this method to add a Websocket connection.
     *
     * @param pollingID not null
     * @param connection not null
     */
    public void connectionOpened( String pollingID, WebsocketConnection connection ) {
        // The new connection is stored before the old one is closed, so connectionClosed finds the
        // new one as current. It therefore only notifies listeners and disposes the old connection
        // without removing the new mapping. Listeners thus see a close and then an open for the
        // same polling ID.
        WebsocketConnection oldWsc = connections.put( pollingID, connection );
        ArrayList<WebSocketEventData> queuedEvents = null;
        if( oldWsc != null ) {
            connectionClosed( pollingID, oldWsc );

            queuedEvents = oldWsc.getQueuedEvents();
        }
        for( WebSocketConnectionListener listener : connectionListeners ) {
            try {
                listener.connectionOpened( pollingID );
            } catch( Throwable ex ) {
                WebSocketServlet.LOGGER.error( ex );
            }
        }

        if( queuedEvents != null ) {
            // The old queue is copied and cleared before resending, so the same events are not
            // left in it; they go out on the new connection in their queued order.
            ArrayList<WebSocketEventData> oldQueue = new ArrayList<>( queuedEvents );
            queuedEvents.clear();
            for( WebSocketEventData event : oldQueue ) {
                connection.sendEvent( event.getEvent(), event.getData() );
            }
        }
    }

    /**
     * Call this method to remove a Websocket connection. If the parameter oldWsc is defined only if oldWsc is still
     * stored in connections as the polling id then the polling id will be removed.
     *
     * @param pollingID not null
     * @param oldWsc the old Connection
     */
    public void connectionClosed( String pollingID, WebsocketConnection oldWsc ) {
        // Listeners are notified before the map changes, and a throwing listener is logged without
        // stopping the others or the removal.
        for( WebSocketConnectionListener listener : connectionListeners ) {
            try {
                listener.connectionClosed( pollingID );
            } catch( Throwable ex ) {
                WebSocketServlet.LOGGER.error( ex );
            }
        }
        // With no connection given, whatever is mapped is removed and disposed. With one given,
        // the mapping is removed only if it still equals that connection, so a late close of a
        // replaced connection does not drop its newer successor; the given connection is disposed
        // either way.
        if( oldWsc == null ) {
            oldWsc = connections.remove( pollingID );
        } else {
            WebsocketConnection currentWsc = connections.get( pollingID );
            if( oldWsc.equals( currentWsc ) ) {
                connections.remove( pollingID ); // cleanup
            }
        }
        if( oldWsc != null ) {
            oldWsc.dispose();
        }
    }

    /**
     * Add a listener for connections change.
     *
     * @param listener the listener
     */
    public void addConnectionListener( WebSocketConnectionListener listener ) {
        // Copy-on-write: a new array one longer gets the listener appended and then replaces the
        // field; adding the same listener twice notifies it twice.
        WebSocketConnectionListener[] arr = Arrays.copyOf( connectionListeners, connectionListeners.length + 1 );
        arr[connectionListeners.length] = listener;
        connectionListeners = arr;
    }

    /**
     * resolve the types
     */
    private static class EventTypeResolver extends JsonTypeResolver {

        /**
         * The owning handler, whose findEvent supplies payload types by event name.
         */
        private WebSocketEventHandler eventHandler;

        /**
         * Creates a new resolver.
         *
         * @param eventHandler the event handler
         */
        public EventTypeResolver( WebSocketEventHandler eventHandler ) {
            this.eventHandler = eventHandler;
        }

        @Override
        protected Type getGenericType( Object collectionObject, Field field ) {
            // For the data field of WebSocketEventData, reads the event value already set on the
            // object being filled and returns the matching handler's payload type, so data is
            // built as that type during parsing; with no matching handler, or for any other field,
            // the default resolution applies.
            if( field.getDeclaringClass() == WebSocketEventData.class && field.getName().endsWith( "data" ) ) {
                String event = ((WebSocketEventData)collectionObject).getEvent();
                WebSocketEvent<?> eventHandler = this.eventHandler.findEvent( event );
                if( eventHandler != null ) {
                    return eventHandler.getPayloadType();
                }
            }
            return super.getGenericType( collectionObject, field );
        }
    }

}
