package com.inet.http.websocket;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

/**
 * One client connection of the event handler, identified by its polling id. It is either a real websocket or, if the client
 * can not open one, a long polling connection: then the events are queued until the client fetches them. Events for a
 * websocket that is not open are queued too, so a new connection with the same polling id can send them later.
 */
public class WebsocketConnection
{
    @Nullable
    private final Session session;

    @Nullable
    private final HttpSession httpSession;

    private final String pollingID;

    private final ArrayList<WebSocketEventData> queuedEvents = new ArrayList<>();

    private final Set<InputStream> readingStreams = Collections.newSetFromMap( new IdentityHashMap<>() );

    /**
     * Create a connection for an open websocket.
     *
     * @param session the websocket session; its user properties hold the HttpSession
     * @param pollingID the id of the client
     */
    public WebsocketConnection( @Nonnull Session session, @Nonnull String pollingID )
    {
        this.session = session;
        this.httpSession = null;
        this.pollingID = pollingID;
    }

    /**
     * Create a connection for long polling.
     *
     * @param httpSession the HTTP session of the client
     * @param pollingID the id of the client
     */
    public WebsocketConnection( @Nonnull HttpSession httpSession, @Nonnull String pollingID )
    {
        this.session = null;
        this.httpSession = httpSession;
        this.pollingID = pollingID;
    }

    /**
     * @return the websocket session or null for a long polling connection
     */
    @Nullable
    public Session getSession()
    {
        return session;
    }

    /**
     * @return the id of the client
     */
    @Nonnull
    public String getPollingID()
    {
        return pollingID;
    }

    /**
     * @return the HTTP session of the client or null
     */
    @Nullable
    public HttpSession getActiveHttpSession()
    {
        if( session != null )
        {
            return (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
        }
        return httpSession;
    }

    /**
     * Set the locale of the HTTP session to the current thread.
     */
    public void setSessionLocale()
    {
        if( session != null )
        {
            ClientLocale.setThreadLocale( WebSocketEndpoint.getLocaleFromSession( session ) );
            return;
        }
        Object locale = getSessionAttribute( java.util.Locale.class.getName() );
        if( locale instanceof java.util.Locale )
        {
            ClientLocale.setThreadLocale( (java.util.Locale)locale );
        }
    }

    /**
     * Set the time zone of the HTTP session to the current thread.
     */
    public void setSessionTimeZone()
    {
        if( session != null )
        {
            ClientTimezone.setTimeZone( WebSocketEndpoint.getTimeZoneFromSession( session ) );
            return;
        }
        Object timeZone = getSessionAttribute( java.util.TimeZone.class.getName() );
        if( timeZone instanceof java.util.TimeZone )
        {
            ClientTimezone.setTimeZone( (java.util.TimeZone)timeZone );
        }
    }

    @Nullable
    private Object getSessionAttribute( String name )
    {
        HttpSession activeSession = getActiveHttpSession();
        if( activeSession == null )
        {
            return null;
        }
        try
        {
            return activeSession.getAttribute( name );
        }
        catch( IllegalStateException ex )
        {
            // the HttpSession is already terminated
            WebSocketServlet.LOGGER.debug( ex );
            return null;
        }
    }

    /**
     * Send an event to the client as a binary frame of UTF-8 JSON, the frame type that the RPC client reads. Without an
     * open websocket the event is queued.
     *
     * @param event the name of the event
     * @param data the data of the event, written as JSON
     */
    public void sendEvent( @Nonnull String event, @Nullable Object data )
    {
        WebSocketEventData eventData = new WebSocketEventData( event, data );
        if( session != null && session.isOpen() )
        {
            try
            {
                StringWriter text = new StringWriter();
                try( EncodedWriter writer = new EncodedWriter( text ) )
                {
                    new Json().toJson( eventData, writer );
                }
                synchronized( session )
                {
                    session.getBasicRemote().sendBinary( ByteBuffer.wrap( text.toString().getBytes( StandardCharsets.UTF_8 ) ) );
                }
                return;
            }
            catch( IOException | RuntimeException ex )
            {
                // the socket is broken; the event is kept for the next connection of the client
                WebSocketServlet.LOGGER.debug( ex );
            }
        }
        synchronized( queuedEvents )
        {
            queuedEvents.add( eventData );
        }
    }

    /**
     * @return the events that wait for the client; the caller synchronizes on the list when it takes them
     */
    @Nonnull
    public ArrayList<WebSocketEventData> getQueuedEvents()
    {
        return queuedEvents;
    }

    /**
     * A binary message is being read.
     *
     * @param is the stream of the message
     */
    public void beginReading( @Nonnull InputStream is )
    {
        synchronized( readingStreams )
        {
            readingStreams.add( is );
        }
    }

    /**
     * The reading of a binary message has ended.
     *
     * @param is the stream of the message
     */
    public void endReading( @Nonnull InputStream is )
    {
        synchronized( readingStreams )
        {
            readingStreams.remove( is );
        }
    }

    /**
     * Release the connection: streams that are still read are closed and an open websocket is closed.
     */
    public void dispose()
    {
        ArrayList<InputStream> streams;
        synchronized( readingStreams )
        {
            streams = new ArrayList<>( readingStreams );
            readingStreams.clear();
        }
        for( InputStream is : streams )
        {
            try
            {
                is.close();
            }
            catch( IOException ex )
            {
                WebSocketServlet.LOGGER.debug( ex );
            }
        }
        if( session != null && session.isOpen() )
        {
            try
            {
                session.close();
            }
            catch( IOException ex )
            {
                WebSocketServlet.LOGGER.debug( ex );
            }
        }
    }
}
